/*
 * Holds what is shown for one member profile as private fields with getters and setters. Nothing
 * here parses or validates, so callers fill it step by step and readers must expect null for any
 * part not yet set. The nested Sex enum is shared by the other model classes. Their HTML parsers
 * choose FEMALE only when a class attribute contains "female", and MALE otherwise.
 */
package com.garvenia.ipadvanced.model;

import java.util.List;

public class Profile {
    /**
     * A single image link, separate from the photos list below.
     */
    private String photoUrl;
    private String userName;
    private String name;
    /**
     * A numeric age that stays 0 if never set, unlike the string ages kept on list items.
     */
    private int age;
    private Sex sex;
    /**
     * Lists are stored by reference, so later changes to a passed list show through the profile.
     */
    private List<LocationItem> locations;
    /**
     * isOnline and offlineText are independent; setting one does not change the other.
     */
    private boolean isOnline;
    private String offlineText;
    private Status status;
    private List<Language> languagesSpeaks;
    private List<Language> languagesLearning;
    private String lookingFor;
    private String skype;
    private String icq;
    private String aim;
    private String yahoo;
    private String msn;
    private String webSite;
    private List<ProfileInfoBlock> infoBlocks;
    /**
     * Joined and updated information is kept as one combined string.
     */
    private String joinedAndUpdated;
    private List<Photo> photos;
    /**
     * Album, friend and note summaries are plain text, null until their setters are called.
     */
    private String albums = null;
    private String friends = null;
    private String notes = null;
    /**
     * The mutual friends text has no explicit default and is null until set.
     */
    private String mutualFriends;

	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public Sex getSex() {
		return sex;
	}
	public void setSex(Sex sex) {
		this.sex = sex;
	}
	public List<LocationItem> getLocations() {
		return locations;
	}
	public void setLocations(List<LocationItem> locations) {
		this.locations = locations;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public String getOfflineText() {
		return offlineText;
	}
	public void setOfflineText(String offlineText) {
		this.offlineText = offlineText;
	}
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public List<Language> getLanguagesSpeaks() {
		return languagesSpeaks;
	}
	public void setLanguagesSpeaks(List<Language> languagesSpeaks) {
		this.languagesSpeaks = languagesSpeaks;
	}
	public List<Language> getLanguagesLearning() {
		return languagesLearning;
	}
	public void setLanguagesLearning(List<Language> languagesLearning) {
		this.languagesLearning = languagesLearning;
	}
	public String getLookingFor() {
		return lookingFor;
	}
	public void setLookingFor(String lookingFor) {
		this.lookingFor = lookingFor;
	}
	public void setSkype(String skype) {
		this.skype = skype;
	}
	public void setIcq(String icq) {
		this.icq = icq;
	}
	public void setAim(String aim) {
		this.aim = aim;
	}
	public void setYahoo(String yahoo) {
		this.yahoo = yahoo;
	}
	public void setMsn(String msn) {
		this.msn = msn;
	}
	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}
	public List<ProfileInfoBlock> getInfoBlocks() {
		return infoBlocks;
	}
	public void setInfoBlocks(List<ProfileInfoBlock> infoBlocks) {
		this.infoBlocks = infoBlocks;
	}
	public void setJoinedAndUpdated(String joinedAndUpdated) {
		this.joinedAndUpdated = joinedAndUpdated;
	}
	public String getJoinedAndUpdated() {
		return this.joinedAndUpdated;
	}
	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}
	
	public List<Photo> getPhotos() {
		return this.photos;
	}
	public void setAlbums(String albumString) {
		this.albums = albumString;
	}
	public String getAlbums() {
		return albums;
	}
	public void setFriends(String friendsString) {
		this.friends = friendsString;
	}
	public void setNotes(String notesString) {
		this.notes = notesString;
	}
	public String getFriends() {
		return this.friends;
	}
	public String getNotes() {
		return this.notes;
	}
	public void setMutualFriends(String mutualString) {
		this.mutualFriends = mutualString;
	}
	public String getMutualFriends() {
		return this.mutualFriends;
	}
	/**
	 * The message link for this member, null until set.
	 */
	private String messageUrl;

	public void setMessageUrl(String messageUrl) {
		this.messageUrl = messageUrl;
	}
	
	public String getMessageUrl() {
		return this.messageUrl;
	}
	/**
	 * Bookmark, friend and blocked flags default to false; isProfileOpen is false too through
	 * Java's boolean default.
	 */
	private boolean isBookmarked = false;

	public boolean isBookmarked() {
		return isBookmarked;
	}

	public void setBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}
	private boolean isFriend = false;

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
	private boolean isBlocked = false;

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}
	private boolean isProfileOpen;

	public boolean isProfileOpen() {
		return isProfileOpen;
	}

	public void setProfileOpen(boolean isProfileOpen) {
		this.isProfileOpen = isProfileOpen;
	}

	/**
	 * Has only two values, and parsers fall back to MALE whenever the sex cannot be read, e.g. a
	 * comment whose info node is missing.
	 */
	public enum Sex {
		MALE, FEMALE;
	}
}
