/*
 * Holds one admin set-up page's fields as plain strings. Struts fills them through the setters by
 * request parameter name, and the action reads them back through the getters.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the admin set-up pages: the item edited and its name, description, category and
 * resource type.
 */
public class SetUpCommonForm extends ActionForm {

    /**
     * The id is kept as text, exactly as it comes from the request; it stays null until the page
     * sends it, and no parsing or checking happens here.
     */
    private String itemID;
    private String name;
    private String description;
    private String category;
    private String resourceType;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }
}
