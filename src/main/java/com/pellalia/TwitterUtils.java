/*
 * Resolves a Twitter handle to its numeric user ID through twitter4j, using application-only
 * OAuth2. One Twitter client and its bearer token are kept in static fields. They are created on
 * the first lookup that finds no token, and every later lookup reuses them. Failures at any step
 * give null instead of an exception.
 */
package com.pellalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils {

	/**
	 * Shared by all lookups; getAccessToken sets it, and it stays null if building the client
	 * fails.
	 */
	static Twitter twitter = null;
	static OAuth2Token token = null;

	public static void getTwitterData() {
		SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia",Context.MODE_PRIVATE);
	}

	public static void saveTwitterData() {
		SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia",Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		e.commit();
	}

	public static String getTwitterID(String handle) {
		
		if(handle == null) {
			return null;
		}
		
		// Keeps the text after the first "@": "@band" splits into "" and "band", so "band" is
		// looked up. A handle without "@" is used unchanged.
		String [] split = handle.split("@");
		if(split.length > 1) {
			handle = split[1];
		}

		String ret = null;
		// The token is fetched lazily. If that fails, twitter may stay null and the method returns
		// null, and the next call tries again.
		if(token == null) {
			getAccessToken();
		}

		if(twitter != null) {
			try {
				ResponseList<User> userList = twitter.lookupUsers(new String[]{handle});
				if(userList != null) {
					// Only the first matched user is used, and its numeric ID is returned as a
					// decimal string.
					User user = userList.get(0);
					if(user != null) {
						Long id = user.getId();
						if(id != null) {
							ret = String.valueOf(id);
						}
					}
				}
			}
			catch(TwitterException e) {
				e.getMessage();
			}
		}
		return ret;
	}


	private static void getAccessToken() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		
		builder.setApplicationOnlyAuthEnabled(true);
		builder.setOAuthAuthenticationURL("https://api.twitter.com/oauth/request_token");
		builder.setOAuthAccessTokenURL("https://api.twitter.com/oauth/access_token");
		builder.setOAuthAuthorizationURL("https://api.twitter.com/oauth/authorize");
		builder.setOAuthRequestTokenURL("https://api.twitter.com/oauth/request_token");
		builder.setRestBaseURL("https://api.twitter.com/1.1/");

		builder.setOAuthConsumerKey(MonoApp.monoKeys.twitterkey);
		builder.setOAuthConsumerSecret(MonoApp.monoKeys.twittersecret);
		// Any exception here is only printed and leaves token null, so the next getTwitterID call
		// rebuilds the client and asks for a token again.
		try {
			twitter = new TwitterFactory(builder.build()).getInstance();
			if(twitter != null) {
				token = twitter.getOAuth2Token();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
