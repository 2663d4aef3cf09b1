/*
 * A media item whose kind comes from attachableType and from the attachable object, a PhysicalFile
 * or a Website. getType classifies the item once and caches the result in type. getMD5Sum and
 * getSize read hash and size from the physical file, or the thumbnail hash and a fixed size for
 * content. isEquals compares the full toJSON output.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.MediaFileSerializer;

import java.util.ArrayList;

public class MediaFile extends Model implements Drawable {

    private static final String CONST_CONTENT = "Content";
    private static final String CONST_WEBSITE = "Website";
    private static final String CONST_WEBSITE_YOUTUBE = "youtube";
    private static final String CONST_WEBSITE_VIMEO = "vimeo";
    private static final String CONST_WEBSITE_STREAM = "stream";
    private static final String CONST_PHYSICAL_FILE = "PhysicalFile";
    private static final String CONST_PHYSICAL_FILE_IMAGE = "image";
    private static final String CONST_PHYSICAL_FILE_IMAGE_BLACK = "black";
    private static final String CONST_PHYSICAL_FILE_VIDEO = "video";

    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("total_size")
    public long totalSize;
    @Expose
    @SerializedName("thumbnail_hash")
    public String thumbnailHash;
    @Expose
    @SerializedName("thumbnail_mime_type")
    public String thumbnailMimeType;
    @Expose
    @SerializedName("thumbnail_extension")
    public String thumbnailExtension;
    @Expose
    @SerializedName("attachable_type")
    public String attachableType;
    @Expose
    @SerializedName("storage")
    public String storageType;

    /**
     * Neither field has Expose or SerializedName, but the default Gson in toJSON writes them too,
     * so isEquals also sees the cached type.
     */
    public Attachable attachable;
    /**
     * -1 marks an item not yet classified; getType replaces it on the first call, and later calls
     * return the cached value even if attachableType changes.
     */
    public int type = -1;

    @Override
    public String toJSON() {
        final Gson gson = new Gson();
        return gson.toJson(this, MediaFile.class);
    }

    @Override
    public MediaFile fromJSON (String json) {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(MediaFile.class, MediaFileSerializer.getInstance());
        final Gson gson = builder.create();
        return gson.fromJson(json, MediaFile.class);
    }

    public int getType() {
        if (type < 0) {
            if (attachableType != null) {
                switch (attachableType) {
                    // Requires attachable to be a PhysicalFile with a mime type. A mime type
                    // containing none of image, black or video leaves type at -1, so getType
                    // returns -1 and tries again on the next call.
                    case CONST_PHYSICAL_FILE: {
                        final PhysicalFile file = (PhysicalFile) attachable;
                        // The image test runs first, so a mime type containing both "image" and
                        // "black" yields Image, not ImageBlack.
                        if (file.mimeType.contains(CONST_PHYSICAL_FILE_IMAGE)) {
                            type = PlaylistEntryType.Image;
                        } else if (file.mimeType.contains(CONST_PHYSICAL_FILE_IMAGE_BLACK)) {
                            type = PlaylistEntryType.ImageBlack;
                        } else if (file.mimeType.contains(CONST_PHYSICAL_FILE_VIDEO)) {
                            type = PlaylistEntryType.Video;
                        }
                        break;
                    }
                    case CONST_WEBSITE: {
                        // Requires attachable to be a Website with a URL; for example, a URL
                        // containing vimeo gives SocialMediaVideo.
                        String url = ((Website) attachable).url;
                        // A URL naming youtube or vimeo yields SocialMediaVideo even if it also contains
                        // "stream".
                        if (url.contains(CONST_WEBSITE_YOUTUBE)
                                || url.contains(CONST_WEBSITE_VIMEO)) {
                            type = PlaylistEntryType.SocialMediaVideo;
                        } else if (url.contains(CONST_WEBSITE_STREAM)) {
                            type = PlaylistEntryType.StreamVideo;
                        } else {
                            type = PlaylistEntryType.Website;
                        }
                        break;
                    }
                    case CONST_CONTENT:
                        type = PlaylistEntryType.Content;
                        break;
                    // Any other attachableType, like a null one below, is treated as a website.
                    default:
                        type = PlaylistEntryType.Website;
                }
            } else {
                type = PlaylistEntryType.Website;
            }
        }
        return type;
    }

    /**
     * Requires attachableType to be set. Physical files give the hash of the converted file,
     * content gives thumbnailHash, and every other kind returns an empty string.
     */
    public String getMD5Sum() {
        String sum = "";

        if (this.attachableType.equals(CONST_PHYSICAL_FILE)) {
            final PhysicalFile physicalFile = (PhysicalFile) this.attachable;
            sum = physicalFile.convertedFileHash;
        } else if (this.attachableType.equals(CONST_CONTENT)) {
            sum = this.thumbnailHash;
        }
        return sum;
    }

    /**
     * Overwrites totalSize on every call, so a total_size read from JSON is replaced by the
     * physical file size, a fixed 1048576 for content, or 0 for any other kind. attachableType
     * must be set.
     */
    public long getSize() {
        totalSize = 0;
        if (this.attachableType.equals(CONST_PHYSICAL_FILE)) {
            final PhysicalFile physicalFile = (PhysicalFile) this.attachable;
            totalSize = physicalFile.fileSize;
        } else if (this.attachableType.equals(CONST_CONTENT)) {
            totalSize = 1048576;
        }

        return totalSize;
    }

    /**
     * Matches on id, name and storageType together. An entry with a null storageType never
     * matches, even when this item's storageType is null too, and an entry whose id matches must
     * have a name.
     */
    boolean containsIn (ArrayList<MediaFile> mediaFiles) {
        if (mediaFiles != null) {
            for (MediaFile entry : mediaFiles) {
                if (entry != null
                        && entry.id == this.id
                        && entry.name.equals(this.name)
                        && entry.storageType != null
                        && entry.storageType.equals(this.storageType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null argument is never equal.
     */
    boolean isEquals(MediaFile mediaFile) {
        if (mediaFile == null)
            return false;
        return toJSON().equals(mediaFile.toJSON());
    }
}
