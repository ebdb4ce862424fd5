<html>
<head>
    <title>[@ww.text name='ufttask.report.label'/]</title>
    <meta name="tab" content="uftReport"/>
</head>
<body>
    <h1>[@ww.text name='ufttask.report.label'/]</h1>
    ${(resultsSummary.customBuildData["UFT_HTML_REPORT"])!}
    <h2>[@ww.text name='ufttask.report.jira'/]</h2>
    ${(resultsSummary.customBuildData["TEST_JIRA_REPORT"])!}
</body>
</html>
