/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.v2.build.BuildContext;

public interface CustomBuildProcessorServer {
    void init(BuildContext buildContext);

    BuildContext call() throws Exception;
}
