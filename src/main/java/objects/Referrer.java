package objects;

/**
 * One entry of the "how did you find us" list from the referrers portal. An entry whose tp is 1
 * can be picked; the others carry a sub-list in groups (JSON array text).
 */
public class Referrer {
    private Integer tp;
    private Integer id;
    private Integer sid;
    private Integer idx;
    private String name;
    private String groups;

    public Referrer(Integer tp, Integer id, Integer sid, Integer idx, String name, String groups) {
        this.tp = tp;
        this.id = id;
        this.sid = sid;
        this.idx = idx;
        this.name = name;
        this.groups = groups;
    }

    public Integer getTp() {
        return tp;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSid() {
        return sid;
    }

    public Integer getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return "Referrer{tp=" + tp + ", id=" + id + ", sid=" + sid + ", idx=" + idx + ", name=" + name + ", groups=" + groups + "}";
    }
}
