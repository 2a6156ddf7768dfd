/*
 * Lets the user edit the text of a MediaMessage passed in by intent, add camera photos, dictate
 * text by voice and remove photos, then returns the message in the result intent. Existing media
 * are decoded into 200-pixel thumbnails by a background task once storage permission is granted. A
 * new capture is first rewritten by MediaUtils and is previewed through onImageSaved. Each
 * thumbnail is added both to the grid adapter and to a LinearLayout, and a confirmed removal drops
 * the same index from both and from the message, so all three must keep the same order. Request
 * codes 1, 2 and 4 route permission results; codes 3 and 5 route activity results.
 */
package com.solnonia.vtlib.media;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.VtActivity;

import java.util.ArrayList;
import java.util.List;

public class MediaReportActivity
    extends VtActivity
    implements View.OnClickListener,
      ConfirmDialog.ConfirmDialogListener,
      MediaUtils.ImageSaveCallback,
      PermissionCallback {

  private static final String TAG = MediaReportActivity.class.getSimpleName();
  private MediaMessage mediaMessage;
  private TextView saveButton;
  private EditText messageInput;
  private TextView totalText;
  /**
   * Output file of the camera capture that is running. It is saved in onSaveInstanceState so the
   * result handler can still find the photo if this activity is recreated while the camera app is
   * open.
   */
  private Uri mediaUri;
  /**
   * The latest capture. onImageSaved reads its path and EXIF data once the background rewrite has
   * finished.
   */
  private Media currentMedia;
  private LinearLayout previewContainer;
  private ThumbnailLoadTask loadTask;
  private PermissionRequester permissionHelper;
  private MediaPreviewAdapter previewAdapter;
  private RecyclerView photoList;
  private DeleteReceiver deleteReceiver;
  private ImageView lastPreview;
  /**
   * Set by DeleteReceiver and by onPositiveClick from the dialog's imageIndex, so it names the
   * photo whose removal was confirmed.
   */
  private int selectedPosition = 0;
  /**
   * Updates the character counter and keeps the message at no more than 1200 characters.
   */
  TextWatcher textWatcher = new TextWatcher() {
    private CharSequence text;
    private int selectionStart;
    private int selectionEnd;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      // Keeps the sequence handed in here. afterTextChanged reads its length for the counter and
      // the limit check.
      text = charSequence;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

      selectionStart = messageInput.getSelectionStart();
      selectionEnd = messageInput.getSelectionEnd();
      // For example, 35 characters show as "35/1200".
      totalText.setText(text.length() + "/" + 1200);
      // check the length
      if (text.length() > 1200) {
        Toast.makeText(MediaReportActivity.this, "The text entered exceeds the maximum length!", Toast.LENGTH_SHORT).show();
        //remove the last entered value
        editable.delete(selectionStart - 1, selectionEnd);
        // reset the text
        int tempSelection = selectionStart - 1;
        // setText moves the cursor, so it is put back where the removed character was.
        messageInput.setText(editable);
        messageInput.setSelection(tempSelection);
      }
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The camera button is hidden only when the caller passes showCamera false. When the extra is
    // absent the button is shown.
    boolean showCamera = getIntent().getBooleanExtra("showCamera", true);
    // Saved state takes priority, so a recreated activity keeps the edits made before. On first
    // start the intent must carry extras with "mediaMessage".
    mediaMessage = (MediaMessage) (savedInstanceState != null
        ? savedInstanceState.getSerializable("media_message")
        : getIntent().getExtras().get("mediaMessage"));
    permissionHelper = new PermissionRequester(this);
    setContentView(Layout.activity_media_report);
    totalText = findViewById(ViewIds.total_tv);

    messageInput = findViewById(ViewIds.image_report_message);
    messageInput.setText(mediaMessage.getMessage());
    messageInput.addTextChangedListener(textWatcher);
    // The cursor goes to the length of the trimmed text. For "abc  " that is 3, not 5.
    messageInput.setSelection(messageInput.getText().toString().trim().length());

    ImageView voiceIcon = findViewById(ViewIds.btnVoiceComment);
    ImageView cameraIcon = findViewById(ViewIds.btnCamera);
    TextView commentDialogTitle = findViewById(ViewIds.commentDialogTitle);
    commentDialogTitle.setText(
        String.format(getString(StringResources.media_report_title_format), mediaMessage.getTitle())
    );

    findViewById(ViewIds.image_report_ok_button).setOnClickListener(this);
    findViewById(ViewIds.image_report_cancel_button).setOnClickListener(this);

    voiceIcon.setOnClickListener(this);
    cameraIcon.setOnClickListener(this);
    cameraIcon.setVisibility(showCamera ? View.VISIBLE : View.GONE);

    previewContainer = findViewById(ViewIds.previewImageContainer);
    photoList = findViewById(ViewIds.photo_list);
    previewAdapter = new MediaPreviewAdapter(this);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    mLayoutManager = new GridLayoutManager(this, 2);
    photoList.setLayoutManager(mLayoutManager);
    photoList.setAdapter(previewAdapter);
    // The request is sent only when storage is missing. loadThumbnails then loads nothing, and the
    // grant with code 4 calls it again.
    requestStoragePermissionIfMissing();
    loadThumbnails(mediaMessage);
    deleteReceiver = new DeleteReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.media.report.delete");
    // Receives the delete taps from the adapter's items. It is unregistered in onDestroy.
    registerReceiver(deleteReceiver, intentFilter);

  }

  @Override
  public View createRightView(Context context, ViewGroup viewGroup) {
    saveButton = TitleBarViews.createTitleTextView(context, "Save");
    saveButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("mediaMessage", mediaMessage);
            mediaMessage.setMessage(messageInput.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
          }
        });
    return saveButton;
  }

  /**
   * An AsyncTask can run only once, so every call makes a new task. The task is created even
   * without permission, so onDestroy has one to check.
   */
  private void loadThumbnails(MediaMessage mediaMessage) {
    loadTask = new ThumbnailLoadTask();

    if (PermissionRequester.isGranted(this, PermissionGroup.Storage)) {
      loadTask.execute(mediaMessage.getMedia().toArray(new Media[mediaMessage.getMedia().size()]));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A task that was never executed is PENDING, not FINISHED, so cancel is also called on it.
    if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
      loadTask.cancel(true);
    }
    if (deleteReceiver != null) {
      unregisterReceiver(deleteReceiver);
    }
  }

  /**
   * Adds the bitmap both to the grid adapter and to previewContainer, in the same order, so that
   * an index means the same photo in both and in mediaMessage's media list. runOnUiThread runs at
   * once when it is called on the UI thread.
   */
  private void addPreviewImage(final Bitmap bitmap) {
    Log.d("bitmap", bitmap.toString());
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        previewAdapter.addBitmap(bitmap);
      }
    });

    lastPreview = new ImageView(this);
    lastPreview.setImageBitmap(bitmap);
    lastPreview.setPadding(10, 10, 10, 10);
    lastPreview.setOnClickListener(v -> {
      Bundle extras = new Bundle();
      // The index is read when the tap happens, not when the view is created, so it stays right
      // after earlier previews are removed.
      int imageIndex = previewContainer.indexOfChild(v);
      extras.putInt("imageIndex", imageIndex);
      // The extras travel with the dialog, and onPositiveClick reads imageIndex back from its
      // arguments.
      ConfirmDialog.newInstance(null, this.getString(StringResources.remove_media_image_confirmation_message),
          extras).show(getFragmentManager(), null);
    });

    previewContainer.addView(lastPreview);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("media_uri", mediaUri);
    outState.putSerializable("media_message", mediaMessage);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mediaUri = savedInstanceState.getParcelable("media_uri");
    mediaMessage = (MediaMessage) savedInstanceState.getSerializable("media_message");
  }

  /**
   * The message is put in the intent before the branch, so Cancel and OK both return it, including
   * any removed media.
   */
  @Override
  public void onClick(View v) {
    Intent intent = new Intent();
    intent.putExtra("mediaMessage", mediaMessage);

    if (v.getId() == ViewIds.image_report_cancel_button) {
      // Cancel returns the message without copying in the typed text.
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
    } else if (v.getId() == ViewIds.image_report_ok_button) {
      mediaMessage.setMessage(messageInput.getText().toString());
      setResult(Activity.RESULT_OK, intent);
      finish();
    } else if (v.getId() == ViewIds.btnVoiceComment) {
      if (PermissionRequester.isGranted(this, PermissionGroup.Microphone)) {
        startSpeechRecognition();
      } else {
        // After the grant, code 2 makes onPermissionsGranted start speech recognition.
        permissionHelper.requestPermissions(new PermissionGroup[] { PermissionGroup.Microphone }, 2, this);
      }
    } else if (v.getId() == ViewIds.btnCamera) {
      // When ClickDebounce reports the tap as debounced, it is ignored and the camera is not
      // started.
      if (ClickDebounce.isDebounced()) {
        return;
      }

      if (PermissionRequester.isGranted(this, PermissionGroup.Camera)) {
        startCamera();
      } else {
        // After the grant, code 1 makes onPermissionsGranted start the camera.
        permissionHelper.requestPermissions(new PermissionGroup[] { PermissionGroup.Camera }, 1, this);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // 5 is the camera capture started in startCamera. The photo exists only at mediaUri, so it is
      // added to the message, then scaled and rewritten in the background before its preview
      // appears.
      case 5:
        if (resultCode == Activity.RESULT_OK) {
          currentMedia = new Media(mediaUri);
          mediaMessage.getMedia().add(currentMedia);
          // If storage is not granted yet, saveRotatedImageAsync does nothing. Once the code 4
          // request is granted, loadThumbnails previews every media item, including this one.
          requestStoragePermissionIfMissing();
          MediaUtils.saveRotatedImageAsync(currentMedia, this);
        } else {
          // A cancelled capture shows user_canceled. Any other result that is not OK shows the
          // capture-failed message.
          int msgId = resultCode == Activity.RESULT_CANCELED ? StringResources.user_canceled
              : StringResources.error_image_capture_failed;

          Toast.makeText(getBaseContext(), getString(msgId), Toast.LENGTH_LONG).show();
        }
        break;
      // Code 3 is speech recognition. The first result is added after a space, so "Tire flat" plus
      // "left rear" gives "Tire flat left rear". Setting the text also runs the length watcher.
      case 3:
        if (resultCode == Activity.RESULT_OK && null != data) {
          ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          messageInput.setText(messageInput.getText().toString() + " " + text.get(0));
        }
        break;
      default:

        break;
    }
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent();
    intent.putExtra("mediaMessage", mediaMessage);
    setResult(Activity.RESULT_CANCELED, intent);
    super.onBackPressed();
  }

  @Override
  public void onPositiveClick(DialogFragment dialog) {
    Bundle args = dialog.getArguments();
    Bundle extras = args.getBundle("extras");
    selectedPosition = extras.getInt("imageIndex");
    // The index is checked against all three lists, so a stale dialog does nothing. For example,
    // with two photos, index 1 passes, but after one removal the same index fails and the method
    // returns.
    if (selectedPosition < 0
        || selectedPosition >= previewContainer.getChildCount()
        || selectedPosition >= mediaMessage.getMedia().size()
        || selectedPosition >= previewAdapter.getItemCount()) {
      return;
    }
    previewContainer.removeViewAt(selectedPosition);
    // The Media object is fetched before removeMedia, because removeMedia takes the object itself,
    // not an index.
    Media media = mediaMessage.getMedia().get(selectedPosition);
    mediaMessage.removeMedia(media);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Removing at the same index as the container and the message keeps the three lists in
        // line.
        previewAdapter.removeBitmap(selectedPosition);
      }
    });

  }

  @Override
  public void onPermissionsGranted(int requestCode, List<PermissionGroup> permissionGroups) {
    switch (requestCode) {
      case 1:
        startCamera();
        break;
      case 2:
        startSpeechRecognition();
        break;
      case 4:
        loadThumbnails(mediaMessage);
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<PermissionGroup> permissionGroups) {
  }

  @Override
  public void onImageSaved(int rotation) {
    if (rotation == Activity.RESULT_OK) {
      rotation = MediaUtils.getExifRotation(currentMedia);

      addPreviewImage(MediaUtils.rotateBitmap(
          MediaUtils.decodeScaledFile(currentMedia.getPath(), 200),
          rotation));
    }
  }

  @Override
  public void onNeutralClick(DialogFragment dialogFragment) {

  }

  @Override
  public void onNegativeClick(DialogFragment dialogFragment) {

  }

  /**
   * Decodes the thumbnails off the UI thread. Each bitmap is sent through publishProgress, so
   * previews appear one by one in media order on the UI thread.
   */
  private class ThumbnailLoadTask extends AsyncTask<Media, Bitmap, Void> {

    @Override
    protected Void doInBackground(Media... media) {
      return generateThumbnails(media);
    }

    @Override
    protected void onProgressUpdate(Bitmap... bitmap) {
      addPreviews(bitmap);
    }

    protected Void generateThumbnails(Media... medias) {
      for (Media media : medias) {
        // Cancellation is checked before each file, so cancel from onDestroy stops the task before
        // it decodes the next file.
        if (isCancelled()) {
          break;
        }

        int rotation = MediaUtils.getExifRotation(media);

        publishProgress(MediaUtils.rotateBitmap(
            MediaUtils.decodeScaledFile(media.getPath(), 200),
            rotation));
      }

      return null;
    }

    protected void addPreviews(Bitmap... bitmap) {
      super.onProgressUpdate(bitmap);
      for (Bitmap b : bitmap) {
        addPreviewImage(b);
      }
    }
  }

  /**
   * Uses code 4, which makes onPermissionsGranted load the thumbnails.
   */
  private void requestStoragePermissionIfMissing() {
    if (!PermissionRequester.isGranted(this, PermissionGroup.Storage)) {
      permissionHelper.requestPermissions(new PermissionGroup[] { PermissionGroup.Storage }, 4, this);
    }
  }

  private void startCamera() {
    // Creates a new output file for each capture, which replaces any earlier mediaUri.
    mediaUri = MediaUtils.createOutputUri(getAppContext(), MediaUtils.MediaType.IMAGE);
    // Without an output file the photo would be lost, so the camera is not started.
    if (mediaUri == null) {
      Toast.makeText(getBaseContext(), getString(StringResources.error_image_capture_failed), Toast.LENGTH_LONG).show();
      return;
    }

    try {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // With EXTRA_OUTPUT the camera writes the full image to mediaUri, so the code 5 handler
      // reads the photo from that file and not from the result intent.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
      startActivityForResult(intent, 5);
    } catch (ActivityNotFoundException e) {
      // When no camera app can handle the intent, an error dialog is shown and the exception is
      // logged.
      String anfe = getAppContext().getString(StringResources.error_no_camera_application_installed);
      ErrorDialog.newInstance(anfe).show(getFragmentManager(), "ActivityNotFoundError");
      Log.e(TAG, anfe, e);
    }
  }

  private void startSpeechRecognition() {
    // Free-form recognition in US English. The result comes back to onActivityResult with code 3.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
    try {
      startActivityForResult(intent, 3);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getApplicationContext(), getString(StringResources.error_device_doesnt_support_speech_to_text),
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button takes the same path as Back, so it also returns RESULT_CANCELED with the
    // message.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Handles the delete broadcasts sent by the adapter and asks for confirmation with the same
   * dialog that tapping a container preview opens.
   */
  public class DeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra reads as 0, and positions outside the adapter's range are ignored.
      int position = intent.getIntExtra("position", 0);
      if (position < 0 || position >= previewAdapter.getItemCount()) {
        return;
      }
      selectedPosition = position;
      Bundle extras = new Bundle();
      int imageIndex = position;
      extras.putInt("imageIndex", imageIndex);
      ConfirmDialog.newInstance(null, getString(StringResources.remove_media_image_confirmation_message),
          extras).show(getFragmentManager(), null);
    }
  }

  @Override
  public String getTitleText() {
    return "Battery/Bateria";
  }
}
