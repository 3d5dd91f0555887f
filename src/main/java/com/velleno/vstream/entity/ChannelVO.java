/*
 * Plain holder for one channel of a device: the device identifier did, channel number, type, name,
 * group id gid, a location value and a used flag. Each constructor fills only the fields its own
 * overload takes. The rest keep Java defaults (0, null or false), so a reader has to know which
 * overload built the object. Getters and setters read and write the fields directly, with no
 * checks.
 */
package com.velleno.vstream.entity;

public class ChannelVO{
		private int channel;
		private String name;
		private int channelType;
		private String did;
		private String gid;
		private int location;
		/**
		 * Starts false after every constructor; only setUsed changes it.
		 */
		private boolean used;
		public ChannelVO(){
			
		}
		
		public ChannelVO(String did, int channel, int channelType) {
			this.did = did;
			this.channel = channel;
			this.channelType = channelType;
		}
		
		public ChannelVO(String gid, String did, int channel, int location) {
			this.gid = gid;
			this.did = did;
			this.channel = channel;
			this.location = location;
		}
		
		public ChannelVO(String did, int channel, String name) {
			this.did = did;
			this.channel = channel;
			this.name = name;
		}
		
		public ChannelVO(String did, int channel, String name,int location) {
			this.did = did;
			this.channel = channel;
			this.name = name;
			this.location = location;
		}
		public int getChannel() {
			return channel;
		}
		public int getChannelType() {
			return channelType;
		}
		public String getDid() {
			return did;
		}
		public String getGid() {
			return gid;
		}
		public int getLocation() {
			return location;
		}
		public String getName() {
			return name;
		}
		public boolean isUsed() {
			return used;
		}
		public void setChannel(int channel) {
			this.channel = channel;
		}
		public void setChannelType(int channelType) {
			this.channelType = channelType;
		}
		public void setDid(String did) {
			this.did = did;
		}
		public void setGid(String gid) {
			this.gid = gid;
		}
		public void setLocation(int location) {
			this.location = location;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setUsed(boolean used) {
			this.used = used;
		}
	}
