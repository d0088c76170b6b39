/*
 * Upload form of one pen stroke, built by fromEntity from a TrailsEntity and the NoteEntity it
 * belongs to. fromEntity copies block, type, colour and ext, converts every point from device
 * coordinates to window coordinates, and then Base64-encodes the trail's data bytes. trailKey is
 * not filled by fromEntity and must be set separately through setTrailKey.
 */
package cn.renrador.model.entity.trails;

import android.util.Base64;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Trail {

    @SerializedName("trail_key")
    private String trailKey;

    @SerializedName("type")
    private int type;

    @SerializedName("color")
    private int color;

    @SerializedName("data")
    private String data;

    @SerializedName("start_at")
    private double startTime;

    @SerializedName("end_at")
    private double endTime;

    @SerializedName("block")
    private String blockKey;

    @SerializedName("ext")
    private String extInfo;

    public void setTrailKey(String trailKey) {
        this.trailKey = trailKey;
    }

    public void setBlockKey(String blockKey) {
        this.blockKey = blockKey;
    }

    public String getData() {
        return data;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /**
     * Rewrites the points of the passed trail in place with setX/setY, so afterwards the caller's
     * TrailsEntity holds window coordinates, not device ones.
     */
    public void fromEntity(TrailsEntity trail, NoteEntity note) {

        this.blockKey = trail.getBlock();
        this.type = trail.getTrailType();
        this.color = trail.getColor();
        this.extInfo = trail.getExtInfo();

        // One DevicePoint is reused for every point and carries the note's device type and
        // orientation; orientation is horizontal when the note's value is above zero.
        DevicePoint point = new DevicePoint();
        point.setDeviceType(note.getDeviceType());
        point.setIsHorizontal(note.getIsHorizontal() > 0);

        List<PointEntity> pointEntities = trail.getTrails();
        for (PointEntity pointEntity : pointEntities) {
            point.setOriginalX(pointEntity.getX());
            point.setOriginalY(pointEntity.getY());
            pointEntity.setX(point.getWindowX());
            pointEntity.setY(point.getWindowY());
        }

        // The bytes are encoded after the loop has rewritten the points. NO_WRAP keeps the Base64
        // text on one line with no line breaks.
        this.data = Base64.encodeToString(trail.getTrailsData(true), Base64.NO_WRAP);

        this.startTime = trail.getStartTime();
        this.endTime = trail.getEndTime();
    }
}
