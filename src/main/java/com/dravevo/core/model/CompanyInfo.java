package com.dravevo.core.model;

/**
 * The "data" of sdk/v2/companyInfo: the company the container SDK serves, looked up by its domain
 * name.
 */
public class CompanyInfo {
    public String companyId;
}
