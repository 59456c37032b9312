/*
 * Two single-constant enums: MBIDType has only TRACK and VoteType has only GENERAL.
 */
package com.pellalia.shared;

/**
 * Enums shared by the app and the Mono cloud (MyRequestFactory.doVote): what a vote is about and its kind.
 */
public class DbEnum {
    public enum MBIDType { TRACK }

    public enum VoteType { GENERAL }
}
