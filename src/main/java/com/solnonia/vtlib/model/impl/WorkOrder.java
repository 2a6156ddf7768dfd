/*
 * Serializable model of a work order that holds its timestamps, text, job site, assigned user,
 * media and a string field map. Its status is derived from the timestamps, and a captured
 * signature bitmap is saved as a PNG file. A DateTime at epoch millis 0 marks a time as unset:
 * getStatus, isNew and isClosed all compare against it. Flags such as on-device and
 * signature-required are stored as entries in the field map, not as separate fields. Most setters
 * return this so calls can be chained.
 */
package com.solnonia.vtlib.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IFields;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class WorkOrder extends Model implements IFields, Serializable {

	public enum WorkOrderStatus {
		NEW, NOT_STARTED, IN_PROGRESS, CLOSED
	}
	
	/**
	 * Both internal flag keys below begin with this prefix, which separates them from ordinary
	 * fields in the same map.
	 */
	public static final String HIDDEN_FIELD_PREFIX = "__";

	/**
	 * These epoch defaults let status checks read a time without null checks; 0 millis means not
	 * yet set.
	 */
	private DateTime actualStartTime = new DateTime(0);
	private DateTime actualStopTime = new DateTime(0);
	private DateTime completedTime = new DateTime(0);
	private DateTime requestedStartTime = new DateTime(0);
	private DateTime viewTimestamp = new DateTime(0);
	
	private String comment = "";
	/**
	 * Gson reads and writes this as "signature", and userServerId below as "userId".
	 */
	@SerializedName("signature")
	private String signatureFilename;
	private String description = "";
	private Map<String, String> fields = new HashMap<String, String>();
	private long jobSiteId;
	@SerializedName("userId")
	private Long userServerId;
	private Duration totalTimeWorked = Duration.ZERO;
	
	private List<Media> media = new ArrayList<Media>();

	public String getComment() {
		return comment;
	}

	public WorkOrder setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public DateTime getCompletedTime() {
		return completedTime;
	}

	public WorkOrder setCompletedTime(DateTime completedTime) {
		this.completedTime = completedTime;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public WorkOrder setDescription(String description) {
		this.description = description;
		return this;
	}

	public List<Media> getMedia() {
		return media;
	}

	public WorkOrder setMedia(List<Media> media) {
		this.media = media;
		return this;
	}

	public long getJobSiteId() {
		return jobSiteId;
	}

	public WorkOrder setJobSiteId(long jobSiteId) {
		this.jobSiteId = jobSiteId;
		return this;
	}

	/**
	 * Checks run in priority order: a completed time after the epoch means CLOSED even if the
	 * order was never viewed. An unviewed order is NEW, a viewed one with a start time is
	 * IN_PROGRESS, and otherwise NOT_STARTED.
	 */
	public WorkOrderStatus getStatus() {
		if (isClosed()) {
			return WorkOrderStatus.CLOSED;
		} else if (isNew()) {
			return WorkOrderStatus.NEW;
		} else if (actualStartTime.getMillis() > 0) {
			return WorkOrderStatus.IN_PROGRESS;
		} else {
			return WorkOrderStatus.NOT_STARTED;
		}
	}

	public Long getUserServerId() {
		return userServerId;
	}

	public WorkOrder setUserServerId(Long userServerId) {
		this.userServerId = userServerId;
		return this;
	}

	public DateTime getActualStartTime() {
		return actualStartTime;
	}

	public WorkOrder setActualStartTime(DateTime actualStartTime) {
		this.actualStartTime = actualStartTime;
		return this;
	}

	public DateTime getActualStopTime() {
		return actualStopTime;
	}

	public WorkOrder setActualStopTime(DateTime actualStopTime) {
		this.actualStopTime = actualStopTime;
		return this;
	}

	public DateTime getRequestedStartTime() {
		return requestedStartTime;
	}

	public WorkOrder setRequestedStartTime(DateTime requestedStartTime) {
		this.requestedStartTime = requestedStartTime;
		return this;
	}

	public Duration getTotalTimeWorked() {
		return totalTimeWorked;
	}

	public WorkOrder setTotalTimeWorked(Duration totalTimeWorked) {
		this.totalTimeWorked = totalTimeWorked;
		return this;
	}

	public String getSignatureFilename() {
		return signatureFilename;
	}

	public void setSignatureFilename(String signatureFilename) {
		this.signatureFilename = signatureFilename;
	}
	
	/**
	 * Decodes the PNG at the stored path, or returns null when no signature file has been
	 * assigned.
	 */
	public Bitmap getSignatureBitmap() {
		if (signatureFilename == null) {
			return null;
		}
		return BitmapFactory.decodeFile(signatureFilename, null);
	}
	
	/**
	 * A non-null bitmap is written over the existing signature file, or to a new timestamped PNG
	 * in the signature directory when none exists yet. A null bitmap deletes the file at the
	 * stored path.
	 */
	public void saveSignature(Bitmap signature) {
		if (signature != null) {
			if (signatureFilename == null) {
				final File dir = new File(FileUtils2.workOrderSignatureDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Names the file by the current time down to milliseconds, so saves in the same
				// millisecond would share a name.
				final String key = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS").print(DateTime.now());
				signatureFilename = dir + File.separator + key + ".png";
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(signatureFilename);
				signature.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
				Log.e("WorkOrder", "Error writing work order signature", e);
				// Clearing the path after a failed open means the next save picks a fresh file
				// name.
				signatureFilename = null;
			} finally {
				FileUtils2.closeQuietly(out);
			}
		} else if (signatureFilename != null) {
			File file = new File(signatureFilename);
			file.delete();
		}
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fields);
	}

	public WorkOrder setFields(Map<String, String> fields) {
		// Skips the work when the same map instance is passed, because clear would otherwise empty
		// the source before putAll copies it.
		if (this.fields == fields) {
			return this;
		}
		this.fields.clear();
		if (fields != null) {
			this.fields.putAll(fields);
		}
		return this;
	}

	public WorkOrder putField(String name, String value) {
		fields.put(name, value);
		return this;
	}

	@Override
	public IFields setField(String name, String value) {
		return putField(name, value);
	}
	
	public String getField(String name) {
		return fields.get(name);
	}

	public DateTime getViewTimestamp() {
		return viewTimestamp;
	}

	public WorkOrder setViewTimestamp(DateTime viewTimestamp) {
		this.viewTimestamp = viewTimestamp;
		return this;
	}
	
	public boolean isNew() {
		// isEqual compares instants, so an epoch timestamp in any time zone still counts as never
		// viewed.
		return viewTimestamp.isEqual(new DateTime(0));
	}

	private static final String KEY_WORK_ORDER_ON_DEVICE = "__WORK_ORDER_ON_DEVICE";
	
	/**
	 * Any non-null value counts, so the flag cannot be unset by storing "false".
	 */
	public boolean isOnDevice() {
		return fields.get(KEY_WORK_ORDER_ON_DEVICE) != null;
	}

	public WorkOrder markOnDevice() {
		putField(KEY_WORK_ORDER_ON_DEVICE, "true");
		return this;
	}

	public boolean isClosed() {
		// Strictly after the epoch, so the default 0 and any earlier time both read as not closed.
		return completedTime.isAfter(new DateTime(0));
	}
	
	private static final String KEY_SIGNATURE_REQUIRED = "__signatureRequired";
	
	/**
	 * Presence of the key is what counts; any non-null value, including "false", makes a signature
	 * required.
	 */
	public boolean isSignatureRequired() {
		return getField(KEY_SIGNATURE_REQUIRED) != null;
	}

	// Returns true when the other object differs from this work order.
	@Override
	public boolean isEqualTo(Object otherObject) {
		final boolean different;
		if (otherObject instanceof WorkOrder) {
			final WorkOrder otherWorkOrder = (WorkOrder) otherObject;
			// Times and duration are compared by milliseconds, not by DateTime equality, so zone
			// differences are ignored. The view timestamp, signature, user id and media are not
			// compared.
			different = !new org.apache.commons.lang3.builder.EqualsBuilder()
					.append(actualStartTime.getMillis(),
							otherWorkOrder.getActualStartTime().getMillis())
					.append(actualStopTime.getMillis(),
							otherWorkOrder.getActualStopTime().getMillis())
					.append(completedTime.getMillis(),
							otherWorkOrder.getCompletedTime().getMillis())
					.append(totalTimeWorked.getMillis(), otherWorkOrder.getTotalTimeWorked().getMillis())
					.append(comment, otherWorkOrder.getComment())
					.append(description, otherWorkOrder.getDescription())
					.append(jobSiteId, otherWorkOrder.getJobSiteId())
					.append(requestedStartTime.getMillis(),
							otherWorkOrder.getRequestedStartTime().getMillis())
					.append(fields, otherWorkOrder.getFieldMap())
					.isEquals();
		} else {
			different = true;
		}
		return different;
	}
}
