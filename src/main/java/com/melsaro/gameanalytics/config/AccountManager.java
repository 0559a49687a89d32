/*
 * Keeps one shared AccountInfo in a static field and, when LocalStore reports it is available,
 * mirrors it as a JSON string under GameInfo.STORAGE_KEY. saveAccount replaces the in-memory
 * account and writes the whole JSON. bindUser and unbindUser rewrite only the userId and serverId
 * keys of the stored JSON, or change the in-memory object when there is no store. getAccount
 * reloads every stored field into the shared object before returning it. With a store, the stored
 * JSON is what getAccount reflects, so binding has no lasting effect until saveAccount has written
 * something.
 */
package com.melsaro.gameanalytics.config;

import com.melsaro.gameanalytics.util.LocalStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号数据管理者
 */
public class AccountManager {

    /**
     * 静态对象
     */
    private static AccountInfo accountInfo = new AccountInfo();

    /**
     * 保存账号
     *
     * @param appId       appId
     * @param appSecret   appSecret
     * @param bigAgentId  bigAgentId
     * @param agentId     agentId
     * @param appVersion  appVersion
     * @param macAddress  macAddress
     */
    public static void saveAccount(int appId, String appSecret, String bigAgentId, String agentId, String appVersion,
                                   String macAddress) {
        // A fresh object replaces the old one, so userId and serverId go back to null, because
        // this constructor does not set them.
        accountInfo = new AccountInfo(appId, appSecret, bigAgentId, agentId, appVersion, macAddress);
        if (LocalStore.isAvailable()) {
            String jsonString = accountToJson(accountInfo);
            // accountToJson returns an empty string on failure, and nothing is stored then. Any
            // earlier stored account stays, and getAccount will load it over this new in-memory
            // object.
            if (!jsonString.isEmpty()) {
                LocalStore.put(GameInfo.STORAGE_KEY, jsonString);
            }
        }
    }

    /**
     * 绑定用户
     * @param userId      userId
     * @param serverId    serverId
     */
    public static void bindUser(String userId, String serverId) {
        // The flag is set first and whatever the storage outcome, including when there is no
        // stored JSON to update.
        GameInfo.ACCOUNT_BOUND = true;

        if (LocalStore.isAvailable()) {
            // The empty-string default and the check below leave a store with no saved account
            // untouched. The in-memory object is not changed on this path either.
            Object data = LocalStore.get(GameInfo.STORAGE_KEY, "");
            if (data != null && !data.equals("")) {
                // updateJsonUser returns an empty string when the stored text does not parse. That
                // empty value is then stored, and later getAccount calls skip loading.
                String jsonString = updateJsonUser((String) data, userId, serverId);
                LocalStore.put(GameInfo.STORAGE_KEY, jsonString);
            }
        } else {
            // Without a store, the shared object is the only copy of the user fields.
            accountInfo.setUserId(userId);
            accountInfo.setServerId(serverId);
        }
    }

    /**
     * 解除绑定
     */
    public static void unbindUser() {
        GameInfo.ACCOUNT_BOUND = false;

        if (LocalStore.isAvailable()) {
            Object data = LocalStore.get(GameInfo.STORAGE_KEY, "");
            if (data != null && !data.equals("")) {
                // Clears with empty strings rather than null, so both keys stay present in the
                // stored JSON.
                String jsonString = updateJsonUser((String) data, "", "");
                LocalStore.put(GameInfo.STORAGE_KEY, jsonString);
            }
        } else {
            accountInfo.setUserId("");
            accountInfo.setServerId("");
        }
    }

    /**
     * Returns the shared instance itself, so a caller's setter calls change what every later
     * caller sees. They last until the next load from storage overwrites the stored fields.
     */
    public static AccountInfo getAccount() {
        if (LocalStore.isAvailable()) {
            // 从本地存储获取JSON数据
            Object data = LocalStore.get(GameInfo.STORAGE_KEY, "");
            if (data != null && !data.equals("")) {
                // Each call re-reads storage, so changes written by bindUser and unbindUser show
                // up here. channelType is not in the JSON and keeps its in-memory value.
                loadAccountFromJson((String) data);
            }
        }
        return accountInfo;
    }

    /**
     * 将AccountInfo对象转换为JSON字符串
     *
     * @param accountInfo AccountInfo对象
     * @return JSON字符串
     */
    private static String accountToJson(AccountInfo accountInfo) {
        // A null account gives the same empty string as a failure, so callers need only one check.
        if (accountInfo == null) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("appId", accountInfo.getAppId());
            jsonObject.put("appSecret", accountInfo.getAppSecret());
            jsonObject.put("bigAgentId", accountInfo.getBigAgentId());
            jsonObject.put("agentId", accountInfo.getAgentId());
            // org.json removes a key whose value is put as null, as userId and serverId are after
            // saveAccount. loadAccountFromJson treats the missing key as empty.
            jsonObject.put("userId", accountInfo.getUserId());
            jsonObject.put("serverId", accountInfo.getServerId());
            jsonObject.put("macAddress", accountInfo.getMacAddress());
            jsonObject.put("appVersion", accountInfo.getAppVersion());

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 更新JSON中的userId和serverId
     *
     * @param jsonString JSON字符串
     * @param userId     要更新的userId
     * @param serverId   要更新的serverId
     * @return 更新后的JSON字符串
     */
    private static String updateJsonUser(String jsonString, String userId, String serverId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject.put("userId", userId);
            jsonObject.put("serverId", serverId);
            // Only userId is copied into the in-memory object here. When the store is available,
            // getAccount refreshes both fields from storage anyway.
            accountInfo.setUserId(userId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从JSON字符串加载账号信息到accountInfo对象
     *
     * @param jsonString JSON字符串
     */
    private static void loadAccountFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // isNull is true for a missing key as well as for an explicit null, so absent fields
            // become 0 or an empty string instead of throwing.
            accountInfo.setAppId(jsonObject.isNull("appId") ? 0 : jsonObject.getInt("appId"));
            accountInfo.setAppSecret(jsonObject.isNull("appSecret") ? "" : jsonObject.getString("appSecret"));
            accountInfo.setBigAgentId(jsonObject.isNull("bigAgentId") ? "" : jsonObject.getString("bigAgentId"));
            accountInfo.setAgentId(jsonObject.isNull("agentId") ? "" : jsonObject.getString("agentId"));
            accountInfo.setUserId(jsonObject.isNull("userId") ? "" : jsonObject.getString("userId"));
            accountInfo.setServerId(jsonObject.isNull("serverId") ? "" : jsonObject.getString("serverId"));
            accountInfo.setMacAddress(jsonObject.isNull("macAddress") ? "" : jsonObject.getString("macAddress"));
            accountInfo.setAppVersion(jsonObject.isNull("appVersion") ? "" : jsonObject.getString("appVersion"));
        } catch (JSONException e) {
            // A JSONException, such as a non-numeric appId, stops the load partway. Fields set
            // before it keep their new values and the rest stay unchanged.
            e.printStackTrace();
        }
    }

    /**
     * 账号类
     */
    public static class AccountInfo {
        /**
         * appId
         */
        private int appId;
        /**
         * appSecret
         */
        private String appSecret;
        /**
         * bigAgentId
         */
        private String bigAgentId;
        /**
         * agentId
         */
        private String agentId;
        /**
         * userId
         */
        private String userId;
        /**
         * serverId
         */
        private String serverId;
        /**
         * macAddress
         */
        private String macAddress;
        /**
         * appVersion
         */
        private String appVersion;
        /**
         * channelType
         */
        private int channelType;

        /**
         * userId and serverId are left null here and in the other constructor. channelType always
         * starts at GameInfo.DEFAULT_CHANNEL_TYPE, because no JSON key or constructor argument
         * carries it.
         */
        AccountInfo() {
            this.appId = 0;
            this.appSecret = "";
            this.bigAgentId = "";
            this.agentId = "";
            this.macAddress = "";
            this.appVersion = "";
            this.channelType = GameInfo.DEFAULT_CHANNEL_TYPE;
        }

        AccountInfo(int appId, String appSecret, String bigAgentId, String agentId, String appVersion, String macAddress) {
            this.appId = appId;
            this.appSecret = appSecret;
            this.bigAgentId = bigAgentId;
            this.agentId = agentId;
            this.macAddress = macAddress;
            this.appVersion = appVersion;
            this.channelType = GameInfo.DEFAULT_CHANNEL_TYPE;
        }

        public int getAppId() {
            return appId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public String getBigAgentId() {
            return bigAgentId;
        }

        public void setBigAgentId(String bigAgentId) {
            this.bigAgentId = bigAgentId;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public int getChannelType() {
            return channelType;
        }

        public void setChannelType(int channelType) {
            this.channelType = channelType;
        }
    }
}
