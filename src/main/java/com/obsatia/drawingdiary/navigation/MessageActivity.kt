/*
 * Runs a one-to-one chat screen backed by Firestore, where messages live under
 * chat/{docId}/message and are streamed in timestamp order by a snapshot listener inside
 * MessageRecyclerViewAdapter. Each message is drawn either as text prefixed with the sender's
 * userId or as a tappable image. Sending text writes a Comment document directly, while sending a
 * picture goes through the picker or camera, a UCrop step, a Firebase Storage upload, and then a
 * Comment holding only the download URL. After a send, commentAlarm stores an AlarmDTO in the
 * alarms collection and pushes it through FcmPush. Lookups of userId and profile-image URL per uid
 * are cached in two maps that the activity and the adapter share.
 */
package com.obsatia.drawingdiary.navigation

import android.graphics.drawable.Drawable
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.MessageDTO
import com.obsatia.drawingdiary.model.MessageDTO.Comment
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView
import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_message.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MessageActivity : AppCompatActivity() {
    /**
     * Name of the SharedPreferences file that onLoadAds reads the isSubscribe flag from.
     */
    val PREFS_NAME: String = "com.obsatia.drawingdiary"

    /**
     * Request codes for startActivityForResult, which onActivityResult routes on, so the three
     * must stay distinct. The first two also serve as values of intAddType.
     */
    val POST_PICK_IMAGE_FROM_ALBUM = 1000
    val POST_IMAGE_FROM_CAMERA = 1001
    val POST_CROP_IMAGE = 1002

    /**
     * Chat partner's uid from the launching intent. strCurSelectedUid starts as a copy of it and
     * is what the send paths use as the alarm recipient.
     */
    var destinationUid: String? = null
    /**
     * Recipient of the alarm for the next sent message. onGetStringExtra seeds it with
     * destinationUid, and onLoadUserIdForComment replaces it when an avatar in the list is tapped.
     */
    var strCurSelectedUid: String? = null
    var strCurSelectedUserId: String? = null
    var currentUserUid: String? = null
    var destinationUserId: String? = null
    var currentUserUserId: String? = null
    /**
     * Id of the chat document. Every message read and write goes under chat/{docId}/message, and
     * the adapter's init dereferences it with !!.
     */
    var docId: String? = null
    var fcmPush: FcmPush? = null
    var storage: FirebaseStorage? = null
    /**
     * Set by the adapter's init and removed in onDestroy.
     */
    var commentListenerRegistration: ListenerRegistration? = null
    /**
     * Cropped image chosen for upload, set in onActivityResult just before contentUpload reads it.
     */
    var photoUri: Uri? = null
    var user: FirebaseUser? = null
    var mGlideRequestManager: RequestManager? = null

    /**
     * Source picked in the popup menu. onLoadInputType treats POST_IMAGE_FROM_CAMERA as the camera
     * and any other value as the gallery picker.
     */
    var intAddType = 0
    private var mInterstitialAd: InterstitialAd? = null
    var adLoader: AdLoader? = null

    /**
     * FileProvider URI the camera writes into. onActivityResult reads the capture from this field,
     * not from the result intent.
     */
    var outputFileUriForSNS: Uri? = null

    /**
     * Starts false and becomes true at the end of the first commentAlarm job.
     */
    var isPushed = false

    /**
     * Maps uid to userId and is filled by onSetViewHolder. A sender with no userId stores an empty
     * string, so that uid is not fetched again.
     */
    val mapUserId = HashMap<String, String>()
    /**
     * Maps uid to profile image URL. onLoadProfileImg seeds the current user's entry and
     * onSetViewHolder adds the others; a uid with no image is not stored, so it is looked up again
     * on each bind.
     */
    val mapUserProfileImgUrl = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Call order matters here. onLoadFirebase must set currentUserUid before onLoadProfileImg
        // dereferences it, onGetStringExtra must set docId and destinationUserId before
        // onSetRecyclerView and onSetTitle use them, and onLoadGlide must run before the adapter
        // takes mGlideRequestManager.
        onLoadAds()
        onLoadGlide()
        onLoadFirebase()
        onGetStringExtra()
        onLoadFcmPush()
        onSetButtons()
        onLoadProfileImg()
        onCheckKeyboardIsHidden()
        onSetRecyclerView()
        onSetTitle()
    }

    private fun onSetTitle(){
        // The action bar shows the partner's userId from the intent extras.
        title = destinationUserId
    }

    private fun onSetPreventScreenshot() {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun onLoadAds() {
        // Mode 0 is MODE_PRIVATE. Subscribers skip both the Mobile Ads initialisation and the ad
        // request, so the template is never made visible here for them.
        val sp: SharedPreferences = getSharedPreferences(PREFS_NAME, 0)
        val isSubscribe: Boolean = sp.getBoolean("isSubscribe", false)

        if (!(isSubscribe)) {
            MobileAds.initialize(this)
            requestAds()
        }
    }

    fun requestAds() {
        // The native template is revealed before loading starts. onAdFailedToLoad is empty, so a
        // failed load does not hide it again.
        val templateView: TemplateView = findViewById(R.id.my_small_ad_template)
        templateView.visibility = View.VISIBLE

        adLoader = AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forUnifiedNativeAd { unifiedNativeAd ->

                    if (!adLoader!!.isLoading) {
                        // The delivered ad is bound to the template only once the loader reports
                        // that it is no longer loading.
                        val template = findViewById<TemplateView>(R.id.my_small_ad_template)
                        template.setNativeAd(unifiedNativeAd)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()

        adLoader?.loadAd(AdRequest.Builder().build())
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar Up arrow runs the same back handling as the hardware back button.
            android.R.id.home -> {
                onBackPressed()
                return false
            }
        }
        return false
    }

    private fun onLoadGlide() {
        mGlideRequestManager = Glide.with(this)
    }

    private fun onCheckKeyboardIsHidden() {
        // Chooses which bottom button shows at start: send when the input method is accepting
        // text, otherwise the image button. onSetButtons keeps the same pairing afterwards.
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) {
            message_btn_send.visibility = View.VISIBLE
            message_image_btn.visibility = View.GONE
        } else {
            message_btn_send.visibility = View.GONE
            message_image_btn.visibility = View.VISIBLE
        }
    }

    private fun onSetRecyclerView() {
        // Building the adapter starts the Firestore snapshot listener in its init block, so docId
        // must already be set.
        message_recyclerview.adapter = MessageRecyclerViewAdapter(mGlideRequestManager)
        message_recyclerview.layoutManager = LinearLayoutManager(this)
        linearLayoutBottom.visibility = View.VISIBLE
    }

    private fun onLoadProfileImg() {
        val db = FirebaseFirestore.getInstance()
        var profileImagesRef = db.collection("profileImages")
        // Loads the signed-in user's own avatar into the header and seeds mapUserProfileImgUrl, so
        // the adapter reuses it for that user's rows. A failed read changes nothing, and a
        // document without an image field gets the default icon.
        profileImagesRef.document(currentUserUid!!).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val document = task.result!!
                val image = document.get("image")

                if (image != null) {

                    mapUserProfileImgUrl[currentUserUid!!] = image.toString()

                    // Produces a circle-cropped 50x50 avatar; onSetViewHolder repeats the same
                    // options for list rows.
                    val options = RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .circleCrop()
                            .priority(Priority.IMMEDIATE)

                    mGlideRequestManager!!.load(image)
                            .centerCrop()
                            .override(50, 50)
                            .apply(options)
                            .into(messageview_imageview_profile)
                } else {
                    messageview_imageview_profile.setImageResource(R.drawable.ic_account_circle_black_24dp)
                }
            }
        }
    }

    private fun onSetButtons() {
        // The send and image buttons share one slot with exactly one visible: send while the text
        // box has focus, the image button otherwise.
        message_edit_message.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                message_btn_send.visibility = View.VISIBLE
                message_image_btn.visibility = View.GONE
            } else {
                message_btn_send.visibility = View.GONE
                message_image_btn.visibility = View.VISIBLE
            }
        }

        message_edit_message.setOnClickListener {
            message_btn_send.visibility = View.VISIBLE
            message_image_btn.visibility = View.GONE
        }

        message_btn_send.setOnClickListener {
            message_btn_send.visibility = View.GONE
            message_image_btn.visibility = View.VISIBLE
            onHideKeyboard()

            // Content is not trimmed. Text made only of spaces passes isNotEmpty and is written,
            // but it fails the isBlank check below, so no alarm is sent. The adapter's blank
            // filter then leaves it out of the list.
            val strContent = message_edit_message?.text.toString()
            if (strContent.isNotEmpty()) {

                val comment = MessageDTO.Comment()
                comment.comment = strContent
                comment.uid = currentUserUid
                comment.timestamp = System.currentTimeMillis()

                FirebaseFirestore.getInstance()
                        .collection("chat")
                        .document(docId!!)
                        .collection("message")
                        .document()
                        .set(comment)

                // The alarm goes to strCurSelectedUid, which differs from destinationUid after an
                // avatar tap. It is skipped when any id is blank.
                if (!(strCurSelectedUid.isNullOrBlank() || currentUserUserId.isNullOrBlank() || docId.isNullOrBlank() || strContent.isBlank())) {
                    commentAlarm(strCurSelectedUid!!, currentUserUserId!!, docId!!, strContent)
                }

                // strContent was captured above, so clearing the box here does not change what was
                // sent.
                message_edit_message.setText("")
            } else {
                Toast.makeText(this, getString(R.string.action_fail_msg_no_content), Toast.LENGTH_SHORT).show()
            }
        }

        onLoadButtons()
    }

    private fun onLoadFcmPush() {
        fcmPush = FcmPush()
    }

    private fun onGetStringExtra() {
        // Any of these extras can be absent and come back as null; docId and the selected uid are
        // later dereferenced with !!.
        destinationUid = intent.getStringExtra("destinationUid")
        destinationUserId = intent.getStringExtra("destinationUserId")
        strCurSelectedUid = destinationUid
        strCurSelectedUserId = destinationUserId
        currentUserUserId = intent.getStringExtra("currentUserUserId")
        docId = intent.getStringExtra("docId")
    }

    private fun onLoadFirebase() {
        // A signed-in user is required: without one currentUserUid is null, and onLoadProfileImg
        // dereferences it with !!.
        user = FirebaseAuth.getInstance().currentUser
        storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET")
        currentUserUid = user?.uid
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the registration stops snapshot callbacks, which update this activity's views.
        commentListenerRegistration?.remove()
    }

    /**
     * Builds an AlarmDTO of kind 5 tied to the chat docId, stores it in alarms and sends it
     * through FcmPush. Example: userId u1 and message hi give the text u1, then the alarm_who
     * string, then hi, then the alarm_comment string.
     */
    fun commentAlarm(destinationUid: String, userId: String, docId: String, message: String) {

        runBlocking {
            val dto = AlarmDTO()
            dto.destinationUid = destinationUid
            dto.uid = user?.uid
            dto.kind = 5
            dto.timestamp = System.currentTimeMillis()
            dto.docId = docId

            val job = GlobalScope.launch {
                // isPushed is set after this check on every run, so only the first call per
                // activity instance writes and pushes an alarm; later calls run an empty job.
                if (!isPushed) {

                    dto.message = userId + this@MessageActivity.getString(R.string.alarm_who) + message + this@MessageActivity.getString(R.string.alarm_comment)

                    FirebaseFirestore.getInstance().collection("alarms").document().set(dto)
                    fcmPush?.sendMessage(dto, "알림 메세지 입니다.")
                }
                isPushed = true
            }

            // Blocks the caller, here the click handler on the UI thread, until the job body has
            // run. The Firestore set and the push inside it are only started, not awaited.
            job.join()
        }
    }

    private fun onLoadButtons() {

        // The popup offers album or camera. Either choice records intAddType and starts the
        // matching activity for a result.
        message_image_btn.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.inflate(R.menu.menu_camera)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_album -> {
                        intAddType = POST_PICK_IMAGE_FROM_ALBUM

                        onLoadInputType()
                    }
                    R.id.action_camera -> {
                        intAddType = POST_IMAGE_FROM_CAMERA
                        onLoadInputType()
                    }
                }

                // Returning true marks every menu click as handled, including ids not listed
                // above.
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
    }

    internal fun onLoadInputType() {

        if (intAddType == POST_IMAGE_FROM_CAMERA) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Each capture goes to the same file name in the app's pictures directory, replacing
            // the previous one. The authority string must match the one the FileProvider is
            // registered under.
            val path = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Drawing_Camera.png")
            outputFileUriForSNS = FileProvider.getUriForFile(this, "com.obsatia.drawingdiary.fileprovider", path)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUriForSNS)

            // If no app can handle the capture intent, nothing happens and no message is shown.
            if (cameraIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(cameraIntent, POST_IMAGE_FROM_CAMERA)
            }
        } else {
            // Any intAddType other than the camera opens the gallery picker, limited to image
            // types.
            val photoPickerIntent = Intent(Intent.ACTION_PICK)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, POST_PICK_IMAGE_FROM_ALBUM)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each pick or capture first goes through UCrop, whose result comes back here under
        // POST_CROP_IMAGE and triggers the upload.
        if (requestCode == POST_PICK_IMAGE_FROM_ALBUM) {//사진 선택
            if (resultCode == RESULT_OK) {
                val sourceUri = data?.data
                val destUri = Uri.fromFile(File(cacheDir, "Drawing_Temp_.png"))
                // Gallery images are cropped into a fixed cache file and capped at 1024x1024, so
                // each crop overwrites the last.
                UCrop.of(sourceUri!!, destUri)
                        .withMaxResultSize(1024, 1024)
                        .start(this, POST_CROP_IMAGE)
            }
        } else if (requestCode == POST_IMAGE_FROM_CAMERA) {//카메라 동작
            if (resultCode == RESULT_OK) {
                val sourceUri = outputFileUriForSNS
                val destUri = Uri.fromFile(File(cacheDir, "Drawing_Camera_Temp_.png"))
                // Camera shots are cropped without a size cap.
                UCrop.of(sourceUri!!, destUri)
                        .start(this, POST_CROP_IMAGE)
            }
        } else if (requestCode == POST_CROP_IMAGE && resultCode == RESULT_OK) {
            // UCrop returns the cropped file's URI in the result intent, and it becomes photoUri
            // for contentUpload.
            val resultUri = UCrop.getOutput(data!!)
            photoUri = resultUri
            contentUpload()
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Only reached for request codes other than album and camera, because those two
            // branches catch every result code; a failed crop lands here.
            Toast.makeText(this, getString(R.string.txt_UCrop_Error), Toast.LENGTH_SHORT).show()
        }
    }

    fun contentUpload() {

        // The list is hidden during upload. The snapshot listener shows it again when the chat
        // changes, or onUploadFail when the upload fails.
        message_recyclerview.visibility = View.INVISIBLE
        progress_bar_from_message.visibility = View.VISIBLE

        //Make filename
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Example: uid u1 gives JPEG_u1_, then the 15-character yyyyMMdd_HHmmss stamp, then _.png.
        val imageFileName = "JPEG_" + currentUserUid + "_" + timestamp + "_" + ".png"

        if (photoUri != null) {
            // Used for both the Storage upload and the download-URL lookup. It restores the list
            // and hides the spinner.
            val onUploadFail = OnFailureListener {
                Toast.makeText(this@MessageActivity, getString(R.string.upload_fail), Toast.LENGTH_SHORT).show()
                message_recyclerview.visibility = View.VISIBLE
                progress_bar_from_message.visibility = View.INVISIBLE
            }
            // Files go under images/ in the bucket. Only after putFile succeeds is the download
            // URL fetched from the upload's metadata reference, and only after that is the chat
            // message written.
            val storageRef = storage?.reference?.child("images")?.child(imageFileName)
            storageRef?.putFile(photoUri!!)?.addOnSuccessListener { taskSnapshot ->
                Toast.makeText(this@MessageActivity, getString(R.string.upload_success), Toast.LENGTH_SHORT).show()
                val downloadUrlTask = taskSnapshot.metadata!!.reference!!.downloadUrl
                downloadUrlTask.addOnSuccessListener { downloadUri ->
                    val downloadUrl = downloadUri.toString()

                    // The message document written here makes the snapshot listener show the list
                    // again.
                    contentUploadForImage(downloadUrl, docId!!, currentUserUid!!)
                }.addOnFailureListener(onUploadFail)
            }?.addOnFailureListener(onUploadFail)
        } else {
            Toast.makeText(this, getString(R.string.upload_fail_no_photo), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes an image-only Comment and then an alarm. With comment left unset, the adapter draws
     * it as an image and opens ZoomImageActivity on tap.
     */
    fun contentUploadForImage(downloadUrl: String?, docId: String, uid: String) {


        val comment = MessageDTO.Comment()
        comment.imageUrl = downloadUrl
        comment.uid = currentUserUid
        comment.timestamp = System.currentTimeMillis()

        FirebaseFirestore.getInstance()
                .collection("chat")
                .document(docId)
                .collection("message")
                .document()
                .set(comment)

        // The alarm text is whatever is still in the text box, followed by the txt_photo_submit
        // string. The box is not cleared here.
        val strSubmit = message_edit_message.text.toString() + getString(R.string.txt_photo_submit)

        if (!(strCurSelectedUid.isNullOrBlank() || currentUserUserId.isNullOrBlank() || docId.isBlank() || strSubmit.isBlank())) {

            commentAlarm(strCurSelectedUid!!, currentUserUserId!!, docId, strSubmit)
        }
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus.
     */
    fun onHideKeyboard() {
        val view: View? = this.currentFocus
        if (view != null)
            (this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Owns the message list and its Firestore listener. The constructor parameter is only visible
     * in init, so the bind code uses the activity's mGlideRequestManager field, which holds the
     * same value.
     */
    inner class MessageRecyclerViewAdapter(
        mGlideRequestManager: RequestManager?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val messages: ArrayList<Comment>

        init {
            messages = ArrayList<Comment>()

            // The list stays hidden behind a spinner until the first snapshot or error arrives.
            message_recyclerview.visibility = View.INVISIBLE
            progress_bar_from_message.visibility = View.VISIBLE

            val query = FirebaseFirestore.getInstance()
                    .collection("chat")
                    .document(docId!!)
                    .collection("message")
                    .orderBy("timestamp", Query.Direction.ASCENDING)

            // Fires once with the current messages and again on each change. Each time it rebuilds
            // the whole list in ascending timestamp order.
            commentListenerRegistration = query.addSnapshotListener { value, error ->
                // A failed query keeps the messages already shown.
                if (value == null) {
                    message_recyclerview.visibility = View.VISIBLE
                    progress_bar_from_message.visibility = View.INVISIBLE
                    return@addSnapshotListener
                }
                // Entries with neither text nor image are dropped. Example: documents with comment
                // hi, with only an imageUrl, and with both blank yield two rows.
                messages.clear()
                for (snapshot in value.documents) {
                    // Each document must map to Comment. onSetViewHolder later dereferences its
                    // uid and timestamp with !!.
                    val item = snapshot.toObject(Comment::class.java)!!

                    val comment = item.comment
                    val imageUrl = item.imageUrl

                    if ((comment.isNullOrBlank() && imageUrl.isNullOrBlank()) == false) {
                        messages.add(item)
                    }
                }
                runOnUiThread {
                    notifyDataSetChanged()
                }
                // Jumps to the newest message, which is last in ascending order.
                message_recyclerview.scrollToPosition(messages.size - 1)
                message_recyclerview.visibility = View.VISIBLE
                progress_bar_from_message.visibility = View.INVISIBLE

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
            return CustomViewHolder(view)
        }

        private fun onSetViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView

            val uid = messages[position].uid!!

            // Rows are recycled, so the avatar and text are reset before the lookups below run.
            view.findViewById<ImageView>(R.id.messageviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
            view.findViewById<TextView>(R.id.messageviewitem_textview_message).text = ""

            // The timestamp is epoch milliseconds from System.currentTimeMillis on the sender's
            // device.
            val strTime = TimeConverter().convertLongToTime(messages[position].timestamp!!)

            view.findViewById<TextView>(R.id.messageviewitem_textview_time).text = strTime

            // The first bind for a uid fetches its avatar URL and caches it, and later binds read
            // the cache. The fetched image is loaded into the view captured at bind time.
            if (mapUserProfileImgUrl.containsKey(uid) == false) {
                val db = FirebaseFirestore.getInstance()
                val profileImagesRef = db.collection("profileImages")
                profileImagesRef.document(uid).get().addOnCompleteListener {
                    if (it.isSuccessful) {
                        val document = it.result!!
                        val image = document.get("image")

                        if (image != null) {
                            mapUserProfileImgUrl[uid] = image.toString()

                            val options = RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .skipMemoryCache(false)
                                    .circleCrop()
                                    .priority(Priority.IMMEDIATE)

                            mGlideRequestManager!!.load(image)
                                    .centerCrop()
                                    .override(50, 50)
                                    .apply(options)
                                    .into(view.findViewById(R.id.messageviewitem_imageview_profile))

                        } else {
                            view.findViewById<ImageView>(R.id.messageviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
                        }
                    }
                }
            } else {
                val loadUri = mapUserProfileImgUrl[uid]

                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                        .circleCrop()
                        .priority(Priority.IMMEDIATE)

                mGlideRequestManager!!.load(loadUri)
                        .centerCrop()
                        .override(50, 50)
                        .apply(options)
                        .into(view.findViewById(R.id.messageviewitem_imageview_profile))
            }
            // Tapping an avatar makes that sender the alarm recipient for messages sent
            // afterwards.
            view.findViewById<ImageView>(R.id.messageviewitem_imageview_profile).setOnClickListener {
                onLoadUserIdForComment(uid)
            }
            view.findViewById<TextView>(R.id.messageviewitem_textview_message).setOnClickListener {

            }
            // The message body needs the sender's userId. On a cache miss it is fetched and
            // cached, and the row is drawn in the callback; on a hit the row is drawn at once.
            if (mapUserId.containsKey(uid) == false) {
                val db = FirebaseFirestore.getInstance()
                val userIdRef = db.collection("userId")

                userIdRef.document(uid).get().addOnCompleteListener {
                    if (it.isSuccessful) {
                        val document = it.result!!
                        // A deleted account has no userId and shows no name.
                        val userId = document.get("userId") as String? ?: ""

                        mapUserId[uid] = userId
                        // A row recycled for another message meanwhile keeps that message.
                        if (holder.adapterPosition != position) return@addOnCompleteListener

                        val comment = messages[position].comment
                        if (comment.isNullOrBlank()) {
                            val imageUrl = messages[position].imageUrl
                            // A blank comment with an image URL is an image message. The text view
                            // is hidden and a spinner shows until Glide reports success or
                            // failure.
                            if (imageUrl.isNullOrBlank() == false) {
                                view.findViewById<TextView>(R.id.messageviewitem_textview_message).visibility = View.GONE
                                view.findViewById<ImageView>(R.id.messageviewitem_imageview_message).visibility = View.VISIBLE
                                view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.VISIBLE

                                val loadUri = messages[position].imageUrl
                                val options = RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .priority(Priority.IMMEDIATE)

                                // Decoded at 450x450 here and at 300x300 in the cached branch
                                // below.
                                mGlideRequestManager!!.load(loadUri)
                                        .centerCrop()
                                        .override(450, 450)
                                        .listener(object : RequestListener<Drawable> {
                                            // Returning false from both callbacks lets Glide still
                                            // put the result or error into the target; the
                                            // listener only hides the spinner.
                                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                                view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE
                                                return false
                                            }

                                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                                view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE
                                                return false
                                            }

                                        })
                                        .apply(options)
                                        .into(view.findViewById(R.id.messageviewitem_imageview_message))
                            }
                        } else {    //Comment

                            view.findViewById<TextView>(R.id.messageviewitem_textview_message).visibility = View.VISIBLE
                            view.findViewById<ImageView>(R.id.messageviewitem_imageview_message).visibility = View.GONE
                            view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE
                            // Example: userId u1 and comment hi render u1: hi, while an empty
                            // userId renders : hi.
                            view.findViewById<TextView>(R.id.messageviewitem_textview_message).text = mapUserId[uid] + ": " + messages[position].comment
                        }
                    }
                }
            } else {
                val comment = messages[position].comment

                if (comment.isNullOrBlank()) {

                    val imageUrl = messages[position].imageUrl
                    if (imageUrl.isNullOrBlank() == false) {
                        view.findViewById<TextView>(R.id.messageviewitem_textview_message).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.messageviewitem_imageview_message).visibility = View.VISIBLE
                        view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.VISIBLE
                        val loadUri = messages[position].imageUrl
                        val options = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(false)
                                .priority(Priority.IMMEDIATE)

                        mGlideRequestManager!!.load(loadUri)
                                .centerCrop()
                                .override(300, 300)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                        view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE

                                        return false
                                    }

                                })
                                .apply(options)
                                .into(view.findViewById(R.id.messageviewitem_imageview_message))
                    }
                } else {
                    view.findViewById<TextView>(R.id.messageviewitem_textview_message).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.messageviewitem_imageview_message).visibility = View.GONE
                    view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_message_image).visibility = View.GONE
                    view.findViewById<TextView>(R.id.messageviewitem_textview_message).text = mapUserId[uid] + ": " + messages[position].comment

                }
            }

            // Only image messages open the zoom screen; taps on text rows do nothing. The URL is
            // passed as a one-element array with downloading allowed.
            view.findViewById<ImageView>(R.id.messageviewitem_imageview_message).setOnClickListener {

                val comment = messages[position].comment

                if (comment.isNullOrBlank()) {

                    val imageUrl = messages[position].imageUrl

                    if (imageUrl.isNullOrBlank() == false) {

                        val intent = Intent(this@MessageActivity, ZoomImageActivity::class.java)
                        intent.putExtra("arrImgUrl", arrayOf(imageUrl))
                        intent.putExtra("isDownloadAble", true)
                        this@MessageActivity.startActivity(intent)
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // All binding work happens in onSetViewHolder.
            onSetViewHolder(holder, position)
        }

        fun onLoadUserIdForComment(uid: String) {
            strCurSelectedUid = uid
            strCurSelectedUserId = mapUserId[uid].toString()
        }

        /**
         * Counts the filtered list, so documents that are blank in both fields never get a row.
         */
        override fun getItemCount(): Int {
            return messages.size
        }

        private inner class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
