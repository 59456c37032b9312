/*
 * Declares the client side of a RequestFactory link: MonoRequest() hands out a request context
 * whose methods each build a call to the server service named on the nested interface, sent when
 * the context is fired. Every call answers with a plain String or Boolean rather than entity
 * proxies.
 */
package com.pellalia.client;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.ServiceName;
import com.pellalia.shared.DbEnum;

/**
 * Use a factory interface to create a class implementing a shared interface
 * between client and server.
 */
public interface MyRequestFactory extends RequestFactory {

	MonoRequest MonoRequest();

	/**
	 * The server resolves this string as a class name, so renaming that class without updating it
	 * breaks every call below.
	 */
	@ServiceName(value = "com.pellalia.MonoService")
	public interface MonoRequest extends RequestContext {

		Request<String> getPlaylist(String id);
		
		Request<String> getKeys(String artist);

		Request<String> getUserAlias(String entityID);

		Request<Boolean> setUserAlias(String entityID, String alias);

		Request<String> getFavorite(String email, String deviceId);

		Request<Boolean> setFavorite(String entityId, String type, String mbid);

		Request<String> getOrderedVotes(String type);
		
		Request<Boolean> doVote(String id, String artist, DbEnum.MBIDType type, String url, int value, DbEnum.VoteType voteType);

		Request<String> getMessage();

		Request<Boolean> savePlaylist(String playlist);
		
		Request<Boolean> deletePlaylist(String email, String token);
		
		/**
		 * offset and limit are primitive ints and cannot be null, unlike the Boolean list flag.
		 */
		Request<String> fetchPlaylists(String email, String cursor, String query, Boolean list, 
				int offset, int limit);

		Request<String> getUserInfo();
		
  }
}
