package com.ibm.team.repository.service.internal;

/* Stand-in for the Jazz framework's TeamServiceContext (host absent): the request context bound to the current thread. */
public class TeamServiceContext {
	private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>() {
		@Override
		protected TeamServiceContext initialValue() {
			return new TeamServiceContext();
		}
	};
	private String requestRepositoryURL;
	private String consumerKey;
	private String userid;

	public static TeamServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** No sign-in in the stand-in host: the user is only what the code sets on this thread. */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/** The user the current thread works as, or null. */
	public String getUserid() {
		return userid;
	}

	/** The root URL as seen by the current request, or null. */
	public String getRequestRepositoryURL() {
		return requestRepositoryURL;
	}

	public void setRequestRepositoryURL(String url) {
		this.requestRepositoryURL = url;
	}

	/** The OAuth consumer key of the current request, or null. */
	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
}
