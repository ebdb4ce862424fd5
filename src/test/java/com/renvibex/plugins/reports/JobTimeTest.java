/*
 * Checks how JobTime reads one job result built by time(). It covers a word for each state, the
 * agent name looked up by id, and durations in whole seconds, including a running job measured
 * against the clock.
 */
package com.renvibex.plugins.reports;

import static org.junit.Assert.assertEquals;

import com.atlassian.bamboo.build.BuildExecutionManager;
import com.atlassian.bamboo.buildqueue.manager.AgentManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.Date;

import org.junit.Test;

public class JobTimeTest {
	private static final Date START = new Date(1000000L);
	private final AgentManager agents = new AgentManager() {
		public Agent getAgent(long agentId) {
			// Only agent 5 has a name; any other id gives no agent.
			return agentId == 5 ? new Agent() {
				public String getName() {
					return "windows-agent";
				}
			} : null;
		}
	};

	private JobTime time(String state, Long agentId, final boolean updatingVcs) {
		BuildResultsSummary summary = new BuildResultsSummary(new Plan("PROJ-PLAN-JOB1", "UFT Job"), 3);
		summary.setState(state);
		// The expected values show each millisecond figure cut to whole seconds: 90500 after START
		// gives 90, 1999 gives 1, 20000 gives 20, and 300000 gives 300.
		summary.setTimes(agentId, new Date(START.getTime() + 90500), 1999, 20000, 300000);
		return new JobTime(summary, START, agents, new BuildExecutionManager() {
			public com.atlassian.bamboo.v2.build.CurrentlyBuilding getCurrentlyBuildingByPlanResultKey(com.atlassian.bamboo.plan.PlanResultKey key) {
				return new com.atlassian.bamboo.v2.build.CurrentlyBuilding() {
					public boolean isUpdatingVcs() {
						return updatingVcs;
					}
				};
			}
		});
	}

	@Test
	public void timesAJob() {
		JobTime jobTime = time("Successful", 5L, false);
		assertEquals("green", jobTime.getResult());
		assertEquals("UFT Job", jobTime.getJobName());
		assertEquals("windows-agent", jobTime.getAgentName());
		assertEquals(90, jobTime.getPreQueuedDuration());
		assertEquals(1, jobTime.getQueueDuration());
		assertEquals(300, jobTime.getBuildingDuration());
		assertEquals(90 + 1 + 20 + 300, jobTime.getTotalDuration());
	}

	@Test
	public void namesEachStateAndTimesARunningJob() {
		assertEquals("red", time("Failed", 5L, false).getResult());
		assertEquals("pending", time("Pending", 5L, false).getResult());
		assertEquals("queued", time("Queued", 5L, false).getResult());
		assertEquals("not built", time("NotBuilt", 5L, false).getResult());
		JobTime unknownAgent = time("Failed", null, false);
		assertEquals("Unknown", unknownAgent.getAgentName());
		assertEquals(-1, unknownAgent.getAgentId());

		JobTime running = time("InProgress", 5L, false);
		assertEquals("current", running.getResult());
		long elapsed = (System.currentTimeMillis() - START.getTime()) / 1000;
		// A running job's building time is the time elapsed since START less the other three
		// phases. The delta of 2 covers seconds that pass while the test runs.
		assertEquals(elapsed - 1 - 20 - 90, running.getBuildingDuration(), 2);
		// While the VCS update is still running, the recorded 300 seconds is used instead of the
		// clock, even for agent 7, which has no agent.
		assertEquals(300, time("InProgress", 7L, true).getBuildingDuration());
	}
}
