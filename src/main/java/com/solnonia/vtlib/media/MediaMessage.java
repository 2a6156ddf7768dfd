/*
 * Holds one report as a Serializable value: the message text, title, subtitle and the attached
 * media, with setters that return this so calls can be chained. Items taken out through
 * removeMedia move to a separate removedMedia list, so a caller can still see which attachments
 * were dropped.
 */
package com.solnonia.vtlib.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaMessage implements Serializable {

  private String message;
  private String title;
  private String subtitle;
  private List<Media> media;
  private List<Media> removedMedia;

  public MediaMessage() {
    this.message = "";
    this.title = "";
    this.media = new ArrayList<>();
    this.removedMedia = new ArrayList<>();
    this.subtitle = "";
  }

  public String getMessage() {
    return message;
  }

  public MediaMessage setMessage(String message) {
    this.message = message;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public MediaMessage setTitle(String title) {
    this.title = title;
    return this;
  }

  public List<Media> getMedia() {
    return media;
  }

  /**
   * The given list itself is stored, so later changes made through either reference show up in
   * both.
   */
  public MediaMessage setMedia(List<Media> media) {
    this.media = media;
    return this;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public MediaMessage setSubtitle(String subtitle) {
    this.subtitle = subtitle;
    return this;
  }

  public List<Media> getRemovedMedia() {
    // Callers get a read-only view, and removeMedia is the only way to add to this list.
    return Collections.unmodifiableList(removedMedia);
  }

  /**
   * The item is recorded as removed even if it was never in media. List.remove drops only the
   * first element that matches.
   */
  public void removeMedia(Media media) {
    removedMedia.add(media);
    this.media.remove(media);
  }
}
