/*
 * Bean for one row of the country table that the Hibernate test creates, with columns id, code,
 * name, region and active.
 */
package com.nokia.components.clone;

/**
 * Test entity mapped by Country.hbm.xml.
 */
public class Country {

    private Long id;
    private String code;
    private String name;
    private String region;
    /**
     * Stored as TINYINT(1); the test expects the FI row, stored as 1, to read back as true.
     */
    private boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
