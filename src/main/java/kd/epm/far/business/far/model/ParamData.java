/*
 * Serializable bean for one board parameter, mirroring an entry of the query configuration's
 * dimList, with getters and setters and no logic of its own. Which fields are filled depends on
 * paramtype: dimension parameters use the short number and member entity, and variables use their
 * value type and a text default. The default member is kept in member when isDim is "1" and in
 * members when isDim is "2". membernum and membername repeat the default member's number and name
 * as flat fields.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.List;

/**
 * A parameter of an analysis board (an entry of dimList of its query configuration): a dimension
 * whose members are picked, or a variable, with its default value.
 */
public class ParamData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The id of the parameter: a dimension's id, or a variable's. */
    private String id;
    /** The number of the parameter (the field key of its control). */
    private String number;
    /** The name shown. */
    private String name;
    /** The short number of the dimension. */
    private String shortNumber;
    /** The member entity of the dimension. */
    private String entityName;
    /** The member entity of the dimension of a variable. */
    private String dimentity;
    /** The dimension of a dimension variable. */
    private String dimid;
    /** How members are picked: 1 one member, 2 several (VariableTypeEnum codes). */
    private String isDim;
    /** The kind: dim, var (variable), cur or curs (current-period values). */
    private String paramtype;
    /** The value type of a variable (DmVariableTypeEnum index). */
    private String valuetype;
    /** The default value: a member's id, or a variable's text. */
    private String defaultvalue;
    /** The number of the default member. */
    private String membernum;
    /** The name of the default member. */
    private String membername;
    /** The default member of a one-member dimension. */
    private MemberData member;
    /** The default members of a several-member dimension. */
    private List<MemberData> members;

    /**
     * The id is kept as text, whether it belongs to a dimension or to a variable.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDimentity() {
        return dimentity;
    }

    public void setDimentity(String dimentity) {
        this.dimentity = dimentity;
    }

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String dimid) {
        this.dimid = dimid;
    }

    public String getIsDim() {
        return isDim;
    }

    /**
     * Takes the VariableTypeEnum code as text, as getStringCode gives it: "1" or "2".
     */
    public void setIsDim(String isDim) {
        this.isDim = isDim;
    }

    public String getParamtype() {
        return paramtype;
    }

    public void setParamtype(String paramtype) {
        this.paramtype = paramtype;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    /**
     * How this text is read depends on paramtype: as a member id for a dimension, or as the value
     * itself for a variable.
     */
    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getMembernum() {
        return membernum;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public String getMembername() {
        return membername;
    }

    public void setMembername(String membername) {
        this.membername = membername;
    }

    public MemberData getMember() {
        return member;
    }

    /**
     * Used for a one-member dimension; members is left for the several-member case.
     */
    public void setMember(MemberData member) {
        this.member = member;
    }

    public List<MemberData> getMembers() {
        return members;
    }

    /**
     * Used for a several-member dimension; member is left for the one-member case.
     */
    public void setMembers(List<MemberData> members) {
        this.members = members;
    }
}
