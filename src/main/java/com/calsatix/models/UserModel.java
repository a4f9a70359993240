/*
 * Holds one user's profile, filled from a string-keyed map and read back through getters that
 * never return null. String getters return an empty string and the height and weight getters
 * return -1.0 when the field is unset, so callers test for those values instead of null. Setters
 * store what they are given, null included, and the getters apply the same defaults afterwards.
 */
package com.calsatix.models;

import java.util.HashMap;

public class UserModel {

    private String userId;
    private String givenName;
    private String familyName;
    private String email;
    private String gender;
    private String skillLevel;
    private String trainingGoal;
    private Double height;
    private Double weight;
    private int age;

    /**
     * Each key is read and cast directly: a missing key leaves that field null, while a value of
     * another type, such as an Integer under height, throws ClassCastException.
     */
    public UserModel(HashMap<String,Object> userMap){

        this.userId = (String) userMap.get("userId");
        this.givenName = (String) userMap.get("givenName");
        this.familyName = (String) userMap.get("familyName");
        this.email = (String) userMap.get("email");
        this.gender = (String) userMap.get("gender");
        this.skillLevel = (String) userMap.get("skillLevel");
        this.height = (Double) userMap.get("height");
        this.weight = (Double) userMap.get("weight");
        // Age is unboxed to int, so a missing or null age entry throws NullPointerException
        // instead of defaulting.
        this.age = (int) userMap.get("age");
        this.trainingGoal = (String) userMap.get("trainingGoal");

    }

    public String getUserId() {
        return this.userId == null ? "" : this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGivenName() {
        return this.givenName == null ? "" : this.givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return this.familyName == null ? "" : this.familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getEmail() {
        return this.email == null ? "" : this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return this.gender == null ? "" : this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSkillLevel() {
        return this.skillLevel == null ? "" : this.skillLevel;
    }

    public void setSkillLevel(String skillLevel) {
        this.skillLevel = skillLevel;
    }

    /**
     * Unboxes the stored Double; a null height, from the map or from setHeight(null), reads as
     * -1.0.
     */
    public double getHeight() {
        return this.height == null ? -1.0 : this.height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public double getWeight() {
        return this.weight == null ? -1.0 : this.weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public String getTrainingGoal() {
        return this.trainingGoal == null ? "" : this.trainingGoal;
    }

    public void setTrainingGoal(String trainingGoal) {
        this.trainingGoal = trainingGoal;
    }

    /**
     * Age has no unset marker, unlike the other fields: 0 means the map held 0 or setAge(0) was
     * called.
     */
    public int getAge (){
        return this.age;
    }

    public void setAge(int age){
        this.age = age;
    }
}
