/*
 * Plain holder for a site's local id, server id, company id, name and job list.
 */
package eu.valtavik.sapporo.data.model.mdo;

import java.util.ArrayList;
import java.util.List;

/**
 * Site as listed by getSitesMiniNew: ids, name and its jobs.
 */
public class SiteMini {
    private long id;
    private long serverId;
    private long company_id;
    private String name;
    private List<Category> jobs;

    public long getId() {
        return id;
    }

    public long getServerId() {
        return serverId;
    }

    public long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(long company_id) {
        this.company_id = company_id;
    }

    public String getName() {
        return name;
    }

    /**
     * A null jobs list yields a fresh empty ArrayList per call, which is not stored, so anything
     * added to it is lost.
     */
    public List<Category> convertJobs() {
        return jobs == null ? new ArrayList<>() : jobs;
    }
}
