/*
 * Serializable record of one camera device: identity (did, id, userId, channel), login
 * credentials, streaming and network flags, and image paths. Equality and hashing depend on did
 * alone, so two records with the same did but a different channel or user count as one entry in
 * sets and maps. Capability data is not kept in the object. setDeviceCap and supportSleepControl
 * write and read a static map in HomeFragment keyed by did, so did must be set first, and all
 * records with that did share one entry. Sleep state lives in a transient field that is created on
 * first access.
 */
package com.velleno.vstream.entity;

import com.velleno.vstream.fragment.HomeFragment;

import org.json.JSONObject;

import java.io.Serializable;

public class DeviceVO implements Serializable {
	private static final long serialVersionUID = 6757289084016292813L;
	/**
	 * Numeric record id, separate from did; only did takes part in equality.
	 */
	private Long id;
	private String userId;
	private String did;
	private String channel;
	private String name;
	private String username;
	private String password;
	private Integer playCount;
	private Integer location;
	private Boolean isOpenMask;
	private Boolean tooMany;
	/**
	 * Integer here, unlike the boolean validPwd flag of DevListVO.
	 */
	private Integer validPwd;
	private String img1;
	private String img2;
	private String img3;
	private String img;
	private Boolean isAP;// 配网标识
	private Boolean isPlayback;// 是否采用回放取流，非回放为直播取流
	private String dataType;
	private Boolean enable;
	private Boolean subcribe;
	private String subkey;
	private Long createTime;
	private Boolean localDev;// 是否是局域网设备
	private Boolean openPush;// 是否是推送设备
	private Boolean hideImage;// 是否隐藏设备图像
	private Integer isOnline;
	private String devType;
	private String ip;
	private String auth;
	private String dtype;
	/**
	 * Held as text, like channel.
	 */
	private String channelCount;
	// sleep state from the camera: not a column of the device table
	private transient hivideo_SleepControlModel sleepColtrolModel;

	public DeviceVO() {

	}

	public DeviceVO(String did) {
		this.did = did;
	}

    /**
     * Sets only userId and did; every other field, including ip, ends up null.
     */
    public DeviceVO(String userId, String did) {
        this.userId = userId;
        this.did = did;
        this.channel = null;
        this.name = null;
        this.id = null;
        this.img = null;
        this.username = null;
        this.password = null;
        this.img1 = null;
        this.img2 = null;
        this.img3 = null;
        this.playCount = null;
        this.location = null;
        this.tooMany = null;
        this.validPwd = null;
        this.isAP = null;
        this.isPlayback = null;
        this.dataType = null;
        this.enable = null;
        this.subcribe = null;
        this.subkey = null;
        this.createTime = null;
        this.localDev = null;
        this.openPush = null;
    }
	
	//本地设备
    public DeviceVO(String userId, String did, String ip, String channel) {
        // Sets userId, did, ip and channel; every other field ends up null, as with the
        // two-argument constructor.
        this.userId = userId;
        this.did = did;
        this.ip = ip;
        this.channel = channel;
        this.name = null;
        this.id = null;
        this.img = null;
        this.username = null;
        this.password = null;
        this.img1 = null;
        this.img2 = null;
        this.img3 = null;
        this.playCount = null;
        this.location = null;
        this.tooMany = null;
        this.validPwd = null;
        this.isAP = null;
        this.isPlayback = null;
        this.dataType = null;
        this.enable = null;
        this.subcribe = null;
        this.subkey = null;
        this.createTime = null;
        this.localDev = null;
        this.openPush = null;
    }
	
	public DeviceVO(String userId, String did, String channel) {
		this.userId = userId;
		this.did = did;
		this.channel = channel;
	}


	/**
	 * Java picks this constructor or the next one by the type of the last argument, Integer
	 * playCount here and String ip there. A bare null in that position does not compile without a
	 * cast.
	 */
	public DeviceVO(String userId, String did, String name, String username, String password, Integer playCount) {
		this.userId = userId;
		this.did = did;
		this.name = name;
		this.username = username;
		this.password = password;
		this.playCount = playCount;
	}

	public DeviceVO(String userId, String did, String name, String username, String password, String ip) {
		this.userId = userId;
		this.did = did;
		this.name = name;
		this.username = username;
		this.password = password;
		this.ip = ip;
	}

	/**
	 * Parameter order here is userId, name, did, unlike the other constructors, which take did
	 * second; location is autoboxed from the int.
	 */
	public DeviceVO(String userId, String name, String did, String username, String password, String channel, int location) {
		this.userId = userId;
		this.name = name;
		this.did = did;
		this.username = username;
		this.password = password;
		this.channel = channel;
		this.location = location;
	}

	// 以设备ID判断是否相同
	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so an instance of a subclass with the same did also compares equal, and
		// two records whose did is null are equal to each other.
		if (!(obj instanceof DeviceVO))
			return false;
		DeviceVO f = (DeviceVO) obj;
		if (did == null ? f.getDid() == null : did.equals(f.getDid()))
			return true;
		return false;
	}

	/**
	 * Matches equals: derived from did alone, and 0 when did is null. Changing did after the
	 * record is stored as a HashSet element or HashMap key leaves it under its old hash.
	 */
	@Override
	public int hashCode() {
		return did == null ? 0 : did.hashCode();
	}

	public String getAuth() {
		return auth;
	}

	public String getChannel() {
		return channel;
	}

	public String getChannelCount() {
		return channelCount;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDevType() {
		return devType;
	}

	public String getDid() {
		return did;
	}

	public String getDtype() {
		return dtype;
	}

	public Boolean getEnable() {
		return enable;
	}

	public Boolean getHideImage() {
		return hideImage;
	}

	public Long getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public String getImg1() {
		return img1;
	}

	public String getImg2() {
		return img2;
	}

	public String getImg3() {
		return img3;
	}

	public String getIp() {
		return ip;
	}

	public Boolean getIsAP() {
		return isAP;
	}

	public Integer getIsOnline() {
		return isOnline;
	}

	public Boolean getIsOpenMask() {
		return isOpenMask;
	}

	public Boolean getIsPlayback() {
		return isPlayback;
	}

	public Boolean getLocalDev() {
		return localDev;
	}

	public Integer getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public Boolean getOpenPush() {
		return openPush;
	}

	public String getPassword() {
		return password;
	}

	public Integer getPlayCount() {
		return playCount;
	}

	public Boolean getSubcribe() {
		return subcribe;
	}

	public String getSubkey() {
		return subkey;
	}

	public Boolean getTooMany() {
		return tooMany;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public Integer getValidPwd() {
		return validPwd;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setChannelCount(String channelCount) {
		this.channelCount = channelCount;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setDtype(String dtype) {
		this.dtype = dtype;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	public void setHideImage(Boolean hideImage) {
		this.hideImage = hideImage;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setImg1(String img1) {
		this.img1 = img1;
	}

	public void setImg2(String img2) {
		this.img2 = img2;
	}

	public void setImg3(String img3) {
		this.img3 = img3;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setIsAP(Boolean isAP) {
		this.isAP = isAP;
	}

	public void setIsOnline(Integer isOnline) {
		this.isOnline = isOnline;
	}

	public void setIsOpenMask(Boolean isOpenMask) {
		this.isOpenMask = isOpenMask;
	}

	public void setIsPlayback(Boolean isPlayback) {
		this.isPlayback = isPlayback;
	}

	public void setLocalDev(Boolean localDev) {
		this.localDev = localDev;
	}

	public void setLocation(Integer location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOpenPush(Boolean openPush) {
		this.openPush = openPush;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPlayCount(Integer playCount) {
		this.playCount = playCount;
	}

	public void setSubcribe(Boolean subcribe) {
		this.subcribe = subcribe;
	}

	public void setSubkey(String subkey) {
		this.subkey = subkey;
	}

	public void setTooMany(Boolean tooMany) {
		this.tooMany = tooMany;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setValidPwd(Integer validPwd) {
		this.validPwd = validPwd;
	}

	/**
	 * Puts the capability JSON into the static map under this record's current did, replacing any
	 * earlier entry for that did; the object itself keeps no reference to it.
	 */
	public void setDeviceCap(JSONObject deviceCap) {
		HomeFragment.g_deviceCapMap.put(did, deviceCap);
	}

	/** The capability set's FunctionList reports SleepControl. */
	public boolean supportSleepControl() {
		// Returns false when no capability set was stored for this did or it has no FunctionList
		// object. The SleepControl value must read as the text true:
		// {"FunctionList":{"SleepControl":"true"}} gives true, while a missing key makes optString
		// return an empty string and thus false.
		JSONObject deviceCap = HomeFragment.g_deviceCapMap.get(did);
		JSONObject functions = deviceCap == null ? null : deviceCap.optJSONObject("FunctionList");
		return functions != null && "true".equals(functions.optString("SleepControl"));
	}

	/**
	 * Creates the model with a null argument on the first call and returns that same instance
	 * afterwards. Because the field is transient, a deserialized copy starts without a model and
	 * gets a new one here.
	 */
	public hivideo_SleepControlModel getSleepColtrolModel() {
		if (sleepColtrolModel == null) {
			sleepColtrolModel = new hivideo_SleepControlModel(null);
		}
		return sleepColtrolModel;
	}

}
