/*
 * Holds a document's type and number, plus an issue place that only the three-argument constructor
 * or the setter fills in. It is Serializable, and the public string constant gives a fixed key to
 * store it under.
 */
package com.solvovo.tappsista.activities;

import java.io.Serializable;

public class DocumentInfo implements Serializable {

    public static final String REGISTER_DOCUMENT_EXTRA = "register.RegisterDocument";

    private String documentType;
    private String documentNumber;
    private String issuePlace;

    /**
     * This constructor leaves issuePlace null until setIssuePlace is called. Type and number
     * cannot be changed after construction.
     */
    public DocumentInfo(String type, String number){
        this.documentType = type;
        this.documentNumber = number;
    }

    public DocumentInfo(String type, String number, String expeditionPlace){
        this.documentType = type;
        this.documentNumber = number;
        this.issuePlace = expeditionPlace;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getIssuePlace() {
        return issuePlace;
    }

    public void setIssuePlace(String issuePlace) {
        this.issuePlace = issuePlace;
    }
}
