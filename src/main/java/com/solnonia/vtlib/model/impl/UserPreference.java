/*
 * User preference entry holding a key, a type, the owning user's server id and a value kept as
 * text. Typed readers parse that text on demand. The interface setters forward to class-specific
 * setters, and both id setters and both id getters share the one userServerId field.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IUserPreference;
import com.solnonia.model.impl.PrefType;

public class UserPreference extends Model implements IUserPreference {

    /**
     * Gson reads and writes this field under the JSON name "userId".
     */
    @SerializedName("userId")
    private long userServerId;

    private PrefType prefType;
    private String key;
    private String stringVal; // this can hold values of any type

    @Override
    public IUserPreference setId(long id) {
        // setId and setUserId both write userServerId, so the preference has no separate id of its
        // own.
        return this.setUserServerId(id);
    }

    @Override
    public IUserPreference setPrefType(PrefType prefType) {
        return this.setPrefType2(prefType);
    }

    @Override
    public IUserPreference setValue(String key) {
        // The argument is stored as the value, not as the key, despite its parameter name.
        return this.setStringVal(key);
    }

    @Override
    public IUserPreference setUserId(long userId) {
        return this.setUserServerId(userId);
    }

    @Override
    public IUserPreference setKey(String stringVal) {
        // The argument is stored as the key, despite its parameter name.
        return this.setKey2(stringVal);
    }

    public UserPreference() {
    }

    public UserPreference(String key, String value, long userServerId) {
        this.key = key;
        this.stringVal = value;
        this.userServerId = userServerId;
        // Values built through this constructor are always typed as STRING_PREF.
        this.prefType = PrefType.STRING_PREF;
    }

    @Override
    public String getValue() {
        return this.stringVal;
    }

    public UserPreference setKey2(String key) {
        this.key = key;
        return this;
    }

    @Override
    public long getId() {
        return this.userServerId;
    }

    public UserPreference setUserServerId(long userServerId) {
        this.userServerId = userServerId;
        return this;
    }

    @Override
    public PrefType getPrefType() {
        return this.prefType;
    }

    public UserPreference setPrefType2(PrefType prefType) {
        this.prefType = prefType;
        return this;
    }

    @Override
    public int getRevision() {
        // Parses the stored text on every call and throws NumberFormatException when the text is
        // not an int. For example, setLongValue(42) stores "42", which reads back as 42.
        return Integer.parseInt(this.stringVal);
    }

    @Override
    public long getUserId() {
        return this.userServerId;
    }

    public UserPreference setLongValue(long longValue) {
        this.stringVal = String.valueOf(longValue);
        return this;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public UserPreference setStringVal(String value) {
        this.stringVal = value;
        return this;
    }

    @Override
    public boolean isDefault() {
        // Gives true only for "true" in any letter case. Any other text, or null, gives false.
        return Boolean.parseBoolean(this.stringVal);
    }
}
