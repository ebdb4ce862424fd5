package com.renvibex.plugins.task;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for deleting and listing files and for finding issue keys in text.
 */
public class Utils {
    /**
     * Left null by the no-arg constructor, while getAllResultFiles writes to it, so callers of
     * that method need the BuildLogger constructor.
     */
    BuildLogger buildLogger;
    public Utils(){

    }
    public Utils(BuildLogger buildLogger){
       this.buildLogger = buildLogger;
    }
    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving the
     * remaining children in place. For a directory it returns true once all children and the
     * directory itself are gone.
     */
    public static boolean deleteFile(File file) {
        System.out.println("deleting "+file.getAbsolutePath());
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean deleted = deleteFile(new File(file, children[i]));
                if (!deleted) {
                    return false;
                }
            }
            if (!file.delete()) {
                return false;
            }
            return true;
        } else {
            return file.delete();
        }
    }

    /**
     * The extension is matched as a file-name suffix after a dot and is given without the dot, as
     * in "xml". Subdirectories are searched. Returns null if getCanonicalPath throws.
     */
    public List<File> getAllResultFiles(String workingDirectory,String extension){
        List<File> files = null;
        try {

            File dir = new File(workingDirectory);
            String extensions[] = { extension };
            buildLogger.addBuildLogEntry("Getting files in "+dir.getCanonicalPath()+" including those in subdirectories");
            files = (List<File>) FileUtils.listFiles(dir, extensions, true);

            for (File file : files) {
                buildLogger.addBuildLogEntry("file: " + file.getCanonicalPath());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Sorted and without duplicates.
     */
    @NotNull
    public Set<String> findIssueKeysInText(@NotNull final String string, boolean ignoreIfInUrl) {
        final TreeSet<String> results = new TreeSet<String>();
        results.addAll(findIssueKeysInTextAsList(string, ignoreIfInUrl));
        return results;
    }

    /**
     * Keys appear in order of first occurrence, without duplicates.
     */
    @NotNull
    public List<String> findIssueKeysInTextAsList(String string, boolean ignoreIfInUrl) {
        final Pattern ISSUE_KEY_BOUNDARY_REGEX = Pattern.compile("[^a-zA-Z0-9-]");
        return new LinkedList<String>(findIssueKeys(string, ignoreIfInUrl, ISSUE_KEY_BOUNDARY_REGEX));
    }

    /**
     * A key needs at least two characters before the hyphen: "AB-1" matches, "A-1" does not. The
     * key is rejected when the character next to it is a letter, digit or hyphen. "see ABC-12."
     * gives ABC-12, while "xABC-12" and "ABC-12-3" give nothing. Because '.' does not match line
     * breaks, a key next to a newline gets an empty boundary and is kept.
     */
    @NotNull
    public LinkedHashSet<String> findIssueKeys(final String string, boolean ignoreIfInUrl, final Pattern issueKeyBoundaryRegex) {
        final String ISSUE_KEY_REGEX_STRING = "[A-Z][A-Z0-9]+-[0-9]+";
        // Captures at most one character on each side of the key so the boundaries can be checked.
        final Pattern ISSUE_KEY_WITH_CONTEXT = Pattern.compile("(.??)(" + ISSUE_KEY_REGEX_STRING + ")(?=(.?))");
        final Matcher issueKeyWithContextMatcher = ISSUE_KEY_WITH_CONTEXT.matcher(string);
        LinkedHashSet<String> results =new LinkedHashSet<String>();

        // The suffix character is only looked at, so it is the next key's prefix. In "ABC-1,DEF-2"
        // the second key has the prefix "," and is found; in "ABC-1-DEF-2" neither is.
        while (issueKeyWithContextMatcher.find()) {
            int startIndex = issueKeyWithContextMatcher.start();
            if (ignoreIfInUrl && isPartOfUrl(string, startIndex))
            {
                continue;
            }
            final String prefix = issueKeyWithContextMatcher.group(1);
            final String suffix = issueKeyWithContextMatcher.group(3);
            if (isValidBoundary(prefix, issueKeyBoundaryRegex) && isValidBoundary(suffix, issueKeyBoundaryRegex)) {
                results.add(issueKeyWithContextMatcher.group(2));
              }
        }
        return results;
    }
    private boolean isPartOfUrl(String body, int start) {
        // Keeping i above 2 keeps substring(i - 2, i) in range. Characters at indexes 0 to 2 are
        // never checked.
        for (int i = start; i > 2; i--) {
            if (body.charAt(i) == ' ') {
                return false;
            }
            if (body.charAt(i) == '/') {
                String s = body.substring(i - 2, i);

                if (s.equals(":/"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty boundary means the text starts or ends there, or a line break is next to the key,
     * and it is always accepted.
     */
    private static boolean isValidBoundary(final String boundary, final Pattern issueKeyBoundaryRegex) {
        return boundary.isEmpty() || issueKeyBoundaryRegex.matcher(boundary).matches();
    }

}
