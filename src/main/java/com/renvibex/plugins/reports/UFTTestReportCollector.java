package com.renvibex.plugins.reports;

/**
 * Made by UFTTask before the test results are collated; the collation itself is the host's
 * TestCollationService.
 */
public class UFTTestReportCollector {
}
