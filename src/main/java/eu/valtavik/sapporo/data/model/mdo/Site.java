/*
 * Room entity for a site, keyed by id, holding name, description, coordinates and a noPermissions
 * flag, with a job list that Room does not store. Building one from a SiteMini copies its
 * identifiers and converted jobs, then buildData fills name, description, lat and lon from the
 * task responses of the "Basic information" job. updateFrom overwrites the descriptive fields from
 * another Site, and equals and hashCode use id alone.
 */
package eu.valtavik.sapporo.data.model.mdo;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@Entity
public class Site implements SyncServiceTarget {

    @PrimaryKey
    private long id;

    /**
     * Kept apart from id. It is copied from SiteMini, and neither it nor id is changed by
     * updateFrom.
     */
    private long serverId;

    private String name;

    private String description;

    private long company_id;

    private Double lat;

    private Double lon;

    private boolean noPermissions = false;

    /**
     * Not stored by Room; getJobs returns a fresh empty list while this is null.
     */
    @Ignore
    private List<Category> jobs;

    public Site(long id) {
        this.id = id;
    }

    /**
     * jobs must be assigned before buildData, which reads them. The name copied from SiteMini is
     * then replaced if the "Basic information" job has a non-empty "Name" response.
     */
    @Ignore
    public Site(SiteMini site) {
        jobs = site.convertJobs();
        id = site.getId();
        company_id = site.getCompany_id();
        serverId = site.getServerId();
        name = site.getName();
        buildData();
    }

    @Ignore
    public Site(String name) {
        this.name = name;
    }

    /**
     * @return the id
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the server id
     */
    public long getServerId() {
        return serverId;
    }

    /**
     * @param serverId set server id
     */
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the company_id
     */
    public long getCompany_id() {
        return company_id;
    }

    /**
     * @param company_id
     *            the company_id to set
     */
    public void setCompany_id(long company_id) {
        this.company_id = company_id;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public boolean isNoPermissions() {
        return noPermissions;
    }

    public void setNoPermissions(boolean noPermissions) {
        this.noPermissions = noPermissions;
    }

    public List<Category> getJobs() {
        return null == jobs ? new ArrayList<Category>() : jobs;
    }

    public void setJobs(List<Category> jobs) {
        this.jobs = jobs;
    }

    /**
     * Only categories named exactly "Basic information" are read, and only tasks with exact names
     * and a non-empty name and response are used; a later matching task overrides an earlier one.
     * A coordinate that fails to parse is logged and the previous value kept, so "60.17" sets lat
     * to 60.17 while "abc" leaves it unchanged.
     */
    public void buildData() {
        if (jobs != null) {
            for (Category j : jobs) {
                if ("Basic information".equals(j.name)) {
                    for (Task t : j.tasks) {
                        String n = t.getName();
                        String resp = t.getResponse();
                        if (!TextUtils.isEmpty(n) && !TextUtils.isEmpty(resp)) {
                            switch (n) {
                                case "Name":
                                    name = resp;
                                    break;
                                case "Description":
                                    description = resp;
                                    break;
                                case "WGS-84 Lat":
                                    try {
                                        lat = Double.parseDouble(resp);
                                    } catch (Exception ex) {
                                        Timber.w("Parsing location failed");
                                    }
                                    break;
                                case "WGS-84 Lon":
                                    try {
                                        lon = Double.parseDouble(resp);
                                    } catch (Exception ex) {
                                        Timber.w("Parsing location failed");
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the name alone when description is null, otherwise the name and description on two
     * lines. An empty description still yields the line break.
     */
    public String markerTitle() {
        if (description == null) {
            return name;
        } else {
            return String.format("%s\n%s", name, description);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Site) {
            Site site = (Site) o;
            return site.id == id;
        }
        return false;
    }

    /**
     * Folds the 64-bit id into an int, so it stays consistent with id-only equals.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Only id and noPermissions are set; name, description and coordinates stay null.
     */
    public static Site makeSiteWithNoPermissions(long site_id) {
        Site s = new Site(site_id);
        s.noPermissions = true;
        return s;
    }

    @Override
    public List<MdoFile> getFilesNeedingUpload() {
        return new ArrayList<>();
    }

    /**
     * A non-Site argument is ignored. The jobs reference is taken over as is, so both sites share
     * one list, while id, serverId and company_id stay unchanged.
     */
    @Override
    public void updateFrom(SyncServiceTarget item) {
        if (item instanceof Site) {
            Site remote = (Site) item;
            name = remote.name;
            description = remote.description;
            lat = remote.lat;
            lon = remote.lon;
            noPermissions = remote.noPermissions;
            jobs = remote.jobs;
        }
    }

    /**
     * An identifiable site
     */
    public static abstract class Id implements SyncServiceTarget {
        /**
         * Subclasses only have to supply getId; there are no files to upload and updateFrom does
         * nothing.
         */
        @Override
        public List<MdoFile> getFilesNeedingUpload() {
            return new ArrayList<>();
        }

        @Override
        public void updateFrom(SyncServiceTarget item) {}
    }

}
