/*
 * Holds the signed-in admin in memory. Each setter returns the same object, so a whole profile can
 * be set in one chained call, as BaseActivity.saveUser does.
 */
package helpers;

/**
 * The signed-in admin: profile fields and the login hash the server gave.
 */
public class HashProvider {
    /**
     * Fields start as null and stay null until set; the id code, gender, avatar and email have
     * setters but no getters.
     */
    private String name, family, email, mobile, idCode, gender, avatar, hash;

    public HashProvider setName(String name) {
        this.name = name;
        return this;
    }

    public HashProvider setFamily(String family) {
        this.family = family;
        return this;
    }

    public HashProvider setEmail(String email) {
        this.email = email;
        return this;
    }

    public HashProvider setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public HashProvider setIdCode(String idCode) {
        this.idCode = idCode;
        return this;
    }

    public HashProvider setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public HashProvider setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public HashProvider setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFamily() {
        return family;
    }

    public String getHash() {
        return hash;
    }

    /**
     * The user the server knows this admin by: the mobile number.
     */
    public String getUser() {
        return mobile;
    }
}
