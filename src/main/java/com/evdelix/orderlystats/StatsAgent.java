/*
 * Accumulates call statistics for one agent. It keeps counts of calls presented and answered and
 * of hang-ups by either side, plus wrap, ring and music times, talk and logged-in time as
 * ValueSets, and a raw list of sessions. Fields are package-private and exposed through plain
 * getters and setters; getDisplayName is the only derived value.
 */
package com.evdelix.orderlystats;

import java.util.ArrayList;

public class StatsAgent {

    int id;
    String name;
    String description;
    int answered;
    ValueSet talkTime;
    int callerHungUp;
    int agentHungUp;
    ArrayList sessions;
    OrderlyStats.Session currentSession;
    double wrapTime;
    double ringTime;
    double musicTime;
    int presented;
    ValueSet loggedInTime;
    String status;

    /**
     * A new agent has id -1, name UNKNOWN, zero counts and times, and empty ValueSets and session
     * list; description and status start as null.
     */
    public StatsAgent() {
        id = -1;
        name = "UNKNOWN";
        answered = 0;
        talkTime = new ValueSet();
        callerHungUp = 0;
        agentHungUp = 0;
        sessions = new ArrayList();
        currentSession = null;
        wrapTime = 0.0;
        ringTime = 0.0;
        musicTime = 0.0;
        presented = 0;
        loggedInTime = new ValueSet();
    }

    public int getAgentHungUp() {
        return agentHungUp;
    }

    public void setAgentHungUp(int agentHungUp) {
        this.agentHungUp = agentHungUp;
    }

    public int getAnswered() {
        return answered;
    }

    public void setAnswered(int answered) {
        this.answered = answered;
    }

    public int getCallerHungUp() {
        return callerHungUp;
    }

    public void setCallerHungUp(int callerHungUp) {
        this.callerHungUp = callerHungUp;
    }

    /**
     * Returns the live ValueSet reference, as getLoggedInTime does, so updates made through it
     * change this agent.
     */
    public ValueSet getTalkTime() {
        return this.talkTime;
    }

    public void setTalkTime(ValueSet talkTime) {
        this.talkTime = talkTime;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public ValueSet getLoggedInTime() {
        return this.loggedInTime;
    }

    public void setLoggedInTime (ValueSet loggedInTime) {
        this.loggedInTime = loggedInTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        this.name = n;
    }

    /**
     * Returns the held list itself, so changes made through it change this agent; setSessions
     * likewise stores the given list without copying.
     */
    public ArrayList getSessions() {
        return sessions;
    }

    public void setSessions(ArrayList s) {
        this.sessions = s;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String d) {
        this.description = d;
    }

    /**
     * Prefers the description and falls back to name when the description is null or empty; a
     * description of only spaces is still returned.
     */
    public String getDisplayName() {
        String displayName = getDescription();
        if(displayName==null || displayName.equals("")){
            displayName=getName();
        }
        return displayName;
    }

    public int getPresented() {
        return presented;
    }

    public void setPresented(int p) {
        this.presented = p;
    }

    public double getWrapTime() {
        return wrapTime;
    }

    public void setWrapTime(double wrapTime) {
        this.wrapTime = wrapTime;
    }

    public double getRingTime() {
        return ringTime;
    }

    public void setRingTime(double ringTime) {
        this.ringTime = ringTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getMusicTime() {
        return musicTime;
    }

    public void setMusicTime(double musicTime) {
        this.musicTime = musicTime;
    }
}
