/*
 * Pairs a user name with an alias, both set by the constructor.
 */
package com.pellalia;

class MonoAccount 
	{
	String user;
	String alias;
		
	MonoAccount(String u, String a)
		{
		user = u;
		alias = a;
		}
	}
