// Stand-in for Google Play services.
package com.google.android.gms.games.quest;

public class Quest
{
	public static class Milestone
	{
		private String mMilestoneId;
		private int mTarget;
		private byte[] mRewardData;

		public Milestone(String milestoneId, int target, byte[] rewardData)
		{
			mMilestoneId = milestoneId;
			mTarget = target;
			mRewardData = rewardData;
		}

		public String getMilestoneId()
		{
			return mMilestoneId;
		}

		public int getTarget()
		{
			return mTarget;
		}

		public byte[] getCompletionRewardData()
		{
			return mRewardData;
		}
	}

	private String mQuestId;
	private String mName;
	private String mEventId;
	private Milestone mMilestone;

	public Quest(String questId, String name, String eventId, Milestone milestone)
	{
		mQuestId = questId;
		mName = name;
		mEventId = eventId;
		mMilestone = milestone;
	}

	public String getQuestId()
	{
		return mQuestId;
	}

	public String getName()
	{
		return mName;
	}

	public String getEventId()
	{
		return mEventId;
	}

	public Milestone getCurrentMilestone()
	{
		return mMilestone;
	}
}
