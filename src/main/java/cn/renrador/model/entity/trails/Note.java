/*
 * Gson model of a note record: SerializedName maps the JSON keys note_key, user_key, title,
 * created_at and updated_at to the capitalised fields, so the Java field names never appear in
 * JSON.
 */
package cn.renrador.model.entity.trails;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Note {

    @SerializedName("note_key")
    private String NoteKey;

    @SerializedName("user_key")
    private String UserKey;

    @SerializedName("title")
    private String Title;

    /**
     * Gson parses this into a Date, so the server's timestamp text must match the date format of
     * the Gson instance used.
     */
    @SerializedName("created_at")
    private Date CreateTime;

    @SerializedName("updated_at")
    private Date UpdateTime;

    public String getNoteKey() {
        return NoteKey;
    }

    public void setNoteKey(String noteKey) {
        this.NoteKey = noteKey;
    }

    public String getUserKey() {
        return UserKey;
    }

    public void setUserKey(String userKey) {
        this.UserKey = userKey;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public Date getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(Date createTime) {
        this.CreateTime = createTime;
    }

    public Date getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.UpdateTime = updateTime;
    }
}
