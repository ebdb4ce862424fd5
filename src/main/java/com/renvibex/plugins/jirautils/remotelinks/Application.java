package com.renvibex.plugins.jirautils.remotelinks;

/**
 * Gson model of the application a remote link belongs to. Nothing sets it, so Gson leaves it out.
 */
public class Application {
}
