package com.nokia.components.user;

import java.util.List;

/**
 * A user and its data. Subclasses fill the fields from their user
 * directory when the user is authenticated.
 */
public abstract class User {

    protected String nokiaId;

    protected String domain;

    protected String username;

    protected String password;

    protected String firstname;

    protected String lastname;

    protected String email;

    protected String telephone;

    protected String classification;

    protected List groups;

    /**
     * Get the groups of the user
     * 
     * @return List of the groups of the user
     * @throws OperationException if the groups can not be read
     */
    public abstract List getGroups() throws OperationException;

    /**
     * @return the Nokia id of the user
     */
    public String getNokiaId() {
        return nokiaId;
    }

    /**
     * @return the domain of the user
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return the user name in the domain
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the first name of the user
     */
    public String getFirstname() {
        return firstname;
    }

    /**
     * @return the last name of the user
     */
    public String getLastname() {
        return lastname;
    }

    /**
     * @return the email address of the user
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the telephone number of the user
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * @return the classification (employee type) of the user
     */
    public String getClassification() {
        return classification;
    }
}
