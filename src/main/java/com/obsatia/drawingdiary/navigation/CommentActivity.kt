/*
 * Shows the comments of one drawing-diary document from Firestore and lets the signed-in user post
 * text comments or cropped image comments, each followed by an alarm record and a push message to
 * the selected reply target. onCreate runs the setup steps in a fixed order: the Firebase user and
 * the intent extras must be read before the profile header and the adapter use currentUserUid and
 * docId. The adapter's snapshot listener rebuilds the list on every change and fetches each
 * commenter's userId and profile URL once into the two activity maps, redrawing after each reply.
 * The reply target lives in strCurSelectedUid/strCurSelectedUserId and is shown as an "@userId "
 * prefix in the input box; tapping a comment's text changes it. An image comment flows from the
 * popup menu through onLoadInputType, onActivityResult and UCrop to contentUpload, then to a
 * Storage upload, and finally to contentUploadForImage.
 */
package com.obsatia.drawingdiary.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView
import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The inner adapter reads and writes this activity's fields and views directly, so the two share
 * the reply target, the caches and the progress bar.
 */
class CommentActivity : AppCompatActivity() {
    /**
     * Created in onLoadFcmPush and used only from the coroutine in commentAlarm.
     */
    var fcmPush: FcmPush? = null

    var storage: FirebaseStorage? = null
    /**
     * Set from the UCrop output in onActivityResult and read by contentUpload right after.
     */
    var photoUri: Uri? = null
    var user: FirebaseUser? = null
    /**
     * FileProvider URI of the camera target file. The camera writes into this file, so the camera
     * branch of onActivityResult reads the image from here and not from the result intent.
     */
    var outputFileUriForSNS: Uri? = null

    /**
     * Created by the adapter's init and removed in onDestroy so snapshot callbacks stop after the
     * screen is gone.
     */
    var commentListenerRegistration: ListenerRegistration? = null

    /**
     * Post owner's uid from the intent; it is compared with currentUserUid to decide whether the
     * last commenter is preselected.
     */
    var destinationUid: String? = null
    var destinationUserId: String? = null
    var currentUserUid: String? = null
    var currentUserUserId: String? = null
    var docId: String? = null
    /**
     * Current reply target. It starts as the post owner, and onLoadUserIdForComment replaces it.
     * Alarms go to this uid, and its userId is stripped when checking for empty input.
     */
    var strCurSelectedUid: String? = null
    var strCurSelectedUserId: String? = null

    var adLoader: com.google.android.gms.ads.AdLoader? = null

    /**
     * Holds which popup item was chosen; onLoadInputType branches on it.
     */
    var intAddType = 0
    val PREFS_NAME = "com.obsatia.drawingdiary"

    /**
     * The three request codes keep album, camera and crop results apart in onActivityResult.
     */
    val POST_PICK_IMAGE_FROM_ALBUM = 1000
    val POST_IMAGE_FROM_CAMERA = 1001
    val POST_CROP_IMAGE = 1002

    var mGlideRequestManager: RequestManager? = null

    /**
     * Caches keyed by uid. mapUserId stores "" for an account without a userId; a uid missing from
     * mapUserProfileImgUrl is drawn with the default icon.
     */
    val mapUserId = HashMap<String, String>()
    val mapUserProfileImgUrl = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        onLoadAds()
        onLoadFcmPush()
        onLoadGlide()
        // Must run before onLoadProfileImg, which needs currentUserUid.
        onLoadFirebase()
        // Must run before onSetRecyclerView, because the adapter's init dereferences docId.
        onGetStringExtra()
        onSetButtons()
        onLoadProfileImg()
        onCheckKeyboardIsHidden()
        onSetRecyclerView()
    }

    private fun onSetPreventScreenshot(){
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Reads the subscription flag from private preferences; it defaults to false, so ads load
     * until the flag is stored as true. The progress bar shown here stays visible until the
     * adapter's first onNotifyDataSetChanged.
     */
    private fun onLoadAds() {
//         로컬에 사용자의 광고 제거 구매 여부를 obtain.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val isSubscribe = prefs.getBoolean("isSubscribe", false)

        if (!isSubscribe) {
            // 구독을 하지 않았다면 광고를 초기화 합니다.
            MobileAds.initialize(this)
            requestAds()
        }
        val progressBar = findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * The ad template is made visible before any ad arrives.
     */
    fun requestAds() {
        val templateView = findViewById<TemplateView>(R.id.my_small_ad_template)
        templateView.visibility = View.VISIBLE

//        AdMob 광고를 요청 합니다.
        val builder = com.google.android.gms.ads.AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd { unifiedNativeAd ->
//                    광고가 로드되었을때 호출됩니다.
                if (!adLoader!!.isLoading) {
                    val template =
                        findViewById<TemplateView>(R.id.my_small_ad_template)
                    template.setNativeAd(unifiedNativeAd)
                }
            }
            .withAdListener(object : com.google.android.gms.ads.AdListener() {
                // A load failure is ignored.
                override fun onAdFailedToLoad(errorCode: Int) {
//                    광고가 로드 실패하였을때 호출됩니다.
                }
            }).withNativeAdOptions(com.google.android.gms.ads.formats.NativeAdOptions.Builder().build())
        adLoader = builder.build()
        adLoader?.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
    }

    private fun onLoadGlide(){
        mGlideRequestManager = Glide.with(this)
    }

    /**
     * Sets the initial state with the same toggle the focus listener uses: the send button shows
     * while the keyboard accepts text, and the image button shows otherwise.
     */
    private fun onCheckKeyboardIsHidden(){
        val imm=getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(imm.isAcceptingText){
            findViewById<Button>(R.id.comment_btn_send).visibility = View.VISIBLE
            findViewById<Button>(R.id.comment_image_btn).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.comment_btn_send).visibility = View.GONE
            findViewById<Button>(R.id.comment_image_btn).visibility = View.VISIBLE
        }
    }

    private fun onSetRecyclerView() {
        // Building the adapter starts the Firestore listener at once in its init.
        findViewById<RecyclerView>(R.id.comment_recyclerview).adapter = CommentRecyclerViewAdapter(mGlideRequestManager)
        findViewById<RecyclerView>(R.id.comment_recyclerview).layoutManager = LinearLayoutManager(this)
        findViewById<LinearLayout>(R.id.linearLayoutBottom).visibility  = View.VISIBLE
    }

    /**
     * Does nothing when no user is signed in. When the task fails, the image is left as it is;
     * when it succeeds without a URL, the default icon is set.
     */
    private fun onLoadProfileImg(){
        currentUserUid?.let{
            val firestore = FirebaseFirestore.getInstance()
            firestore.collection("profileImages").document(it).get().addOnCompleteListener { task ->
                if(task.isSuccessful){
                    val url = task.result!!.get("image")
                    if(url != null){
                        // Caching our own URL here stops the adapter from fetching it again for
                        // our own comments.
                        mapUserProfileImgUrl[currentUserUid!!] = url.toString()

                        val requestOptions = RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .circleCrop()
                            .priority(Priority.IMMEDIATE)

                        // Loaded as a 50x50 circle, the same as the list avatars.
                        mGlideRequestManager!!
                            .load(url)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerCrop()
                            .override(50, 50)
                            .apply(requestOptions)
                            .into(findViewById(R.id.commentview_imageview_profile))

                    } else {
                        findViewById<ImageView>(R.id.commentview_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
                    }
                }
            }
        }
    }

    private fun onSetButtons() {
        // Focus decides which of the two bottom buttons is visible; the pair is always toggled
        // together.
        findViewById<EditText>(R.id.comment_edit_message).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<Button>(R.id.comment_btn_send).visibility = View.VISIBLE
                findViewById<Button>(R.id.comment_image_btn).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.comment_btn_send).visibility = View.GONE
                findViewById<Button>(R.id.comment_image_btn).visibility = View.VISIBLE
            }
        }

        findViewById<EditText>(R.id.comment_edit_message).setOnClickListener {
            findViewById<Button>(R.id.comment_btn_send).visibility = View.VISIBLE
            findViewById<Button>(R.id.comment_image_btn).visibility = View.GONE
        }

        findViewById<Button>(R.id.comment_btn_send).setOnClickListener {
            findViewById<Button>(R.id.comment_btn_send).visibility = View.GONE
            findViewById<Button>(R.id.comment_image_btn).visibility = View.VISIBLE
            // Hides the keyboard before the input is read and sent.
            onHideKeyboard()

            val text = findViewById<EditText>(R.id.comment_edit_message)
            val rawText = text.text.toString()
            // Only mention prefixes with a trailing space are removed. For example, with
            // destination "kim" and target "lee", the input "@kim @lee " becomes "" and is
            // rejected with a toast, while "@lee hi" leaves "hi" and is posted.
            var replaceOnceComment = if (destinationUserId.isNullOrEmpty()) rawText else rawText.replace("@$destinationUserId ", "")
            var replaceTwiceComment = if (strCurSelectedUserId.isNullOrEmpty()) replaceOnceComment else replaceOnceComment.replace("@$strCurSelectedUserId ", "")
            if(rawText.isNotEmpty() && replaceTwiceComment.isNotEmpty()) {
                val comment = ContentDTO.Comment()


                // The stored text is rawText, mention included, not the stripped version.
                comment.comment = rawText
                comment.uid = currentUserUid
                comment.timestamp = System.currentTimeMillis()
                FirebaseFirestore.getInstance().collection("drawingdiaries").document(docId!!).collection("comments").document().set(comment)

                // The alarm goes to the current reply target, not necessarily the post owner. It
                // is skipped when the target or our own userId is blank.
                val destUid = strCurSelectedUid
                if (!destUid.isNullOrBlank() && !currentUserUserId.isNullOrBlank()) {
                    // The local copy lets the nullable field be smart-cast for the call below.
                    val docId = docId
                    if (!docId.isNullOrBlank() && !rawText.isBlank()) {
                        commentAlarm(destUid, currentUserUserId!!, docId, rawText)
                    }
                }

                // Refills the mention so the next comment goes to the same target.
                text.setText("@$strCurSelectedUserId ")
            } else{
                Toast.makeText(this, getString(R.string.action_fail_msg_no_content), Toast.LENGTH_SHORT).show()
            }
        }

        // Attaches the image popup to the image button.
        onLoadButtons()
    }

    private fun onLoadFcmPush() {
        fcmPush = FcmPush()
    }

    private fun onGetStringExtra() {
        destinationUid = intent.getStringExtra("destinationUid")
        destinationUserId = intent.getStringExtra("destinationUserId")
        findViewById<EditText>(R.id.comment_edit_message).setText("@$destinationUserId ")
        // At first, replies go to the post owner.
        strCurSelectedUid = destinationUid
        strCurSelectedUserId = destinationUserId
        currentUserUserId = intent.getStringExtra("currentUserUserId")
        docId = intent.getStringExtra("docId")
    }

    private fun onLoadFirebase() {
        user = FirebaseAuth.getInstance().currentUser
        storage = FirebaseStorage.getInstance("gs://storage-bucket.example")
        // This is null when signed out, which disables the profile header and leaves posted
        // comments without a uid.
        currentUserUid = user?.uid
    }

    override fun onDestroy() {
        super.onDestroy()
        commentListenerRegistration?.remove()
    }

    /**
     * Writes an alarm of kind 1 with an auto id to the alarms collection, then sends the push from
     * a GlobalScope coroutine. runBlocking returns as soon as its body finishes, because it does
     * not wait for the launched send. The message is userId + R.string.alarm_who + message.
     */
    fun commentAlarm(destinationUid: String, userId: String, docId: String, message: String) {
        runBlocking {
            val alarmDTO = AlarmDTO()
            alarmDTO.destinationUid = destinationUid
            alarmDTO.uid = user?.uid
            alarmDTO.kind = 1
            alarmDTO.timestamp = System.currentTimeMillis()
            alarmDTO.docId = docId
            alarmDTO.message = userId + getString(R.string.alarm_who) + message
            FirebaseFirestore.getInstance().collection("alarms").document().set(alarmDTO)
            GlobalScope.launch {
                fcmPush?.sendMessage(alarmDTO, "알림 메세지 입니다.")
            }
        }
    }

    private fun onLoadButtons() {
        // Each menu item records its request code before calling onLoadInputType; returning true
        // consumes the click.
        findViewById<Button>(R.id.comment_image_btn).setOnClickListener { view ->
            val popup = PopupMenu(this@CommentActivity, view)
            popup.inflate(R.menu.menu_camera)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_album -> {
                        intAddType = POST_PICK_IMAGE_FROM_ALBUM
                        onLoadInputType()
                    }
                    R.id.action_camera -> {
                        intAddType = POST_IMAGE_FROM_CAMERA
                        onLoadInputType()
                    }
                }
                true
            }
            popup.show()
        }
    }

    /**
     * The camera branch writes to a fixed file name in the app's external pictures directory, so
     * each capture replaces the previous one. The camera is launched only when some app can handle
     * the intent; otherwise nothing happens.
     */
    internal fun onLoadInputType(){
        if(intAddType == POST_IMAGE_FROM_CAMERA){
            val cameraIntent =  Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Drawing_Camera.png")
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws.
            outputFileUriForSNS = FileProvider.getUriForFile(this, "com.obsatia.drawingdiary.fileprovider", file)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUriForSNS)
            if (cameraIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(cameraIntent, POST_IMAGE_FROM_CAMERA)
            }
        }
        else{
            // The album branch picks any image type; the result URI comes back in data.
            val photoPickerIntent = Intent(Intent.ACTION_PICK)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, POST_PICK_IMAGE_FROM_ALBUM)
        }
    }

    /**
     * The when checks its branches in order. A non-OK album or camera result matches its own
     * branch and does nothing. A crop result is handled only when OK, so a crop error falls
     * through to the RESULT_ERROR toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when{
            requestCode == POST_PICK_IMAGE_FROM_ALBUM -> {
                if(resultCode == RESULT_OK) {
                    val sourceUri = data?.data
                    // Album and camera crops use different cache files, and both come back under
                    // POST_CROP_IMAGE.
                    val destinationUri = Uri.fromFile(File(cacheDir, "Drawing_Temp_.png"))
                    UCrop.of(sourceUri!!, destinationUri)
                        .withMaxResultSize( 1024, 1025)
                        .start(this, POST_CROP_IMAGE)
                }
            }
            requestCode == POST_IMAGE_FROM_CAMERA -> {
                if(resultCode == RESULT_OK) {
                    val sourceUri = outputFileUriForSNS
                    val destinationUri = Uri.fromFile(File(cacheDir, "Drawing_Camera_Temp_.png"))
                    UCrop.of(sourceUri!!, destinationUri)
                        .start(this, POST_CROP_IMAGE)
                }
            }
            requestCode == POST_CROP_IMAGE && resultCode == RESULT_OK -> {
                // Reads the cropped file's URI from the result intent and starts the upload.
                photoUri = UCrop.getOutput(data!!)
                contentUpload()
            }
            resultCode == UCrop.RESULT_ERROR -> {
                Toast.makeText(this, getString(R.string.txt_UCrop_Error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hides the list behind the progress bar. It is shown again by onNotifyDataSetChanged once the
     * listener reports the new comment, or by onUploadFail.
     */
    fun contentUpload() {
        // The list is hidden behind the progress bar. It is shown again by onNotifyDataSetChanged
        // once the snapshot listener reports the new comment, or by onUploadFail.
        findViewById<RecyclerView>(R.id.comment_recyclerview).visibility = View.INVISIBLE
        findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment).visibility = View.VISIBLE

        if(photoUri !=null) {
            val text = findViewById<EditText>(R.id.comment_edit_message)
            // The input text is captured now, before the asynchronous upload, and later becomes
            // the start of the alarm message.
            val rawText = text.text.toString()

            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // Builds a name in the form "JPEG_<uid>_<yyyyMMdd_HHmmss>_.png" under images/, so
            // uploads from one user differ by second.
            val imageFileName = "JPEG_" + currentUserUid + "_" + timestamp + "_.png"

            // One listener handles failure of both the upload and the download-URL lookup, and
            // restores the list.
            val onUploadFail = OnFailureListener {
                Toast.makeText(this, getString(R.string.upload_fail), Toast.LENGTH_SHORT).show()
                findViewById<RecyclerView>(R.id.comment_recyclerview).visibility = View.VISIBLE
                findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment).visibility = View.INVISIBLE
            }
            storage?.reference?.child("images")?.child(imageFileName)?.let { storageRef ->
                storageRef.putFile(photoUri!!).addOnSuccessListener {
                    Toast.makeText(this, getString(R.string.upload_success), Toast.LENGTH_SHORT).show()
                    // The comment is written only after the download URL is resolved, so it always
                    // holds a fetchable URL.
                    it.metadata!!.reference!!.downloadUrl.addOnSuccessListener {uri ->
                        val imageUrl = uri.toString()

                        contentUploadForImage(imageUrl, docId!!, currentUserUid!!, rawText)
                    }.addOnFailureListener(onUploadFail)
                }.addOnFailureListener(onUploadFail)
            }
        }
        else{
            Toast.makeText(this, getString(R.string.upload_fail_no_photo), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes an image-only comment (no text) with an auto id, then sends an alarm whose message is
     * the typed text plus R.string.txt_photo_submit.
     */
    fun contentUploadForImage(downloadUrl: String?, docId: String, uid: String, msg: String) {
        //Make ContentDTO
        val comment = ContentDTO.Comment()
        comment.imageUrl = downloadUrl
        comment.uid = currentUserUid
        comment.timestamp = System.currentTimeMillis()
        FirebaseFirestore.getInstance().collection("drawingdiaries").document(docId).collection("comments").document().set(comment)

        var alarmMessage = msg + getString(R.string.txt_photo_submit)

        val destUid = strCurSelectedUid
        if (!destUid.isNullOrBlank() && !currentUserUserId.isNullOrBlank()) {
            if (!docId.isNullOrBlank() && !alarmMessage.isBlank()) {
                commentAlarm(destUid, currentUserUserId!!, docId, alarmMessage)
            }
        }

        // Refills the mention for the current target, as the text path does.
        findViewById<EditText>(R.id.comment_edit_message).setText("@$strCurSelectedUserId ")
    }

    /**
     * Uses the focused view's window token; when nothing has focus, the keyboard is left alone.
     */
    fun onHideKeyboard() {
        val view = currentFocus
        if (view != null) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The constructor parameter is used by no initializer; binding resolves mGlideRequestManager
     * to the activity's property.
     */
    inner class CommentRecyclerViewAdapter(mGlideRequestManager: RequestManager?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val comments = ArrayList<ContentDTO.Comment>()
        /**
         * Makes the last-commenter preselection happen at most once per adapter.
         */
        var isLoadedSelectedUser = false

        init {
            findViewById<RecyclerView>(R.id.comment_recyclerview).visibility = View.INVISIBLE
            findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment).visibility = View.VISIBLE

            commentListenerRegistration = FirebaseFirestore.getInstance().collection("drawingdiaries").document(docId!!).collection("comments")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener { querySnapshot, _->
                    // A failed query keeps the comments already shown.
                    if(querySnapshot ==null){
                        onNotifyDataSetChanged()
                        return@addSnapshotListener
                    }
                    // Each snapshot rebuilds the whole list in timestamp order.
                    comments.clear()

                    var lastComment: ContentDTO.Comment? = null
                    for (snapshot in querySnapshot.documents){
                        val comment = snapshot.toObject(ContentDTO.Comment::class.java)!!
                        // The last document is recorded before filtering, so it can be a comment
                        // that is not shown.
                        lastComment = comment
                        // Entries with neither text nor image are skipped.
                        val isEmpty = comment.comment.isNullOrBlank() && comment.imageUrl.isNullOrBlank()
                        if (!isEmpty) {
                            comments.add(comment)
                        }
                    }

                    var intIdxForUserProfileImgUrl = 0
                    var intIdxForUserId = 0
                    // A uid missing from a cache is requested again for each of its comments until
                    // the first reply fills the map.
                    for(comment in comments) {
                        val uid = comment.uid!!
                        if (!mapUserProfileImgUrl.containsKey(uid)){
                            val firestore = FirebaseFirestore.getInstance()
                            firestore.collection("profileImages").document(uid).get().addOnCompleteListener { task ->
                                intIdxForUserProfileImgUrl++
                                if(task.isSuccessful){
                                    val url = task.result!!.get("image")
                                    if(url != null){
                                        // A failed fetch or a missing image leaves the uid
                                        // uncached, so the next snapshot asks again.
                                        mapUserProfileImgUrl[uid] = url.toString()
                                    }
                                }

                                onNotifyDataSetChanged()
                            }
                        }

                        if (!mapUserId.containsKey(uid)){
                            val firestore = FirebaseFirestore.getInstance()
                            firestore.collection("userId").document(uid).get().addOnCompleteListener { task ->
                                intIdxForUserId++
                                if(task.isSuccessful) {
                                    val userId = task.result!!.get("userId") as String?
                                    // A deleted account has no userId and shows no name.
                                    mapUserId[uid] = userId ?: ""
                                }

                                // Preselection happens only on the viewer's own post, and only
                                // once the last commenter's userId is cached; otherwise each later
                                // userId reply tries again.
                                if(isLoadedSelectedUser == false && lastComment != null){
                                    val lastUid = lastComment.uid

                                    // on my own post, preselect the last commenter as the reply target
                                    if (lastUid != null && destinationUid == currentUserUid) {
                                        if(mapUserId.containsKey(lastUid)) {
                                            onLoadUserIdForComment(lastUid)
                                            isLoadedSelectedUser = true
                                        }
                                    }
                                }
                                onNotifyDataSetChanged()
                            }
                        }
                    }
                    // Draws right away with whatever is cached; each fetch reply redraws again.
                    onNotifyDataSetChanged()
                }
        }

        /**
         * Returns the live list, not a copy.
         */
        fun getComments(): ArrayList<ContentDTO.Comment> {
            return comments
        }

        /**
         * Posts the refresh to the UI thread, scrolls to the newest comment, and swaps the
         * progress bar for the list.
         */
        internal fun onNotifyDataSetChanged() {
            runOnUiThread {
                notifyDataSetChanged()
            }

            findViewById<RecyclerView>(R.id.comment_recyclerview).scrollToPosition(comments.size - 1)
            findViewById<RecyclerView>(R.id.comment_recyclerview).visibility = View.VISIBLE
            findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment).visibility = View.INVISIBLE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
            return CustomViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            onSetViewHolder(holder, position)
        }

        /**
         * Holders are recycled, so the avatar and text are reset before filling them. A comment
         * must have a uid and a timestamp.
         */
        private fun onSetViewHolder(holder: RecyclerView.ViewHolder, position: Int){
            val view = holder.itemView
            val uid = comments[position].uid!!

            view.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
            view.findViewById<TextView>(R.id.commentviewitem_textview_comment).text = ""

            view.findViewById<TextView>(R.id.commentviewitem_textview_time).text = TimeConverter().convertLongToTime(comments[position].timestamp!!)

            if (!mapUserProfileImgUrl.containsKey(uid)){
                view.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setImageResource(R.drawable.ic_account_circle_black_24dp)
            }
            else{
                val url = mapUserProfileImgUrl[uid]
                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .circleCrop()
                    .priority(Priority.IMMEDIATE)

                mGlideRequestManager!!
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .override(50, 50)
                    .apply(requestOptions)
                    .into(view.findViewById(R.id.commentviewitem_imageview_profile))
            }

            // Tapping an avatar returns that uid to the launching activity with RESULT_OK and
            // closes this screen.
            view.findViewById<ImageView>(R.id.commentviewitem_imageview_profile).setOnClickListener {
                val uid = comments[position].uid!!
                onLoadUserFragment(uid)
            }

            view.findViewById<TextView>(R.id.commentviewitem_textview_comment).setOnClickListener {
                // Tapping a comment's text makes its author the reply target.
                onLoadUserIdForComment(uid)
            }

            // Content is drawn only once the author's userId is known; until then, the text stays
            // empty.
            if (mapUserId.containsKey(uid)) {
                if (comments[position].comment.isNullOrBlank()) {
                    // For an image-only comment, the text is hidden and the picture is loaded at
                    // 450x450. The per-item spinner is hidden on both success and failure, and
                    // returning false lets Glide set the result itself.
                    if (!comments[position].imageUrl.isNullOrBlank()) {
                        view.findViewById<TextView>(R.id.commentviewitem_textview_comment).visibility =
                            View.GONE
                        view.findViewById<ImageView>(R.id.commentviewitem_imageview_comment).visibility =
                            View.VISIBLE

                        val url = comments[position].imageUrl
                        val requestOptions = RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .priority(Priority.IMMEDIATE)

                        mGlideRequestManager!!
                            .load(url)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerCrop()
                            .override(450, 450)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment_image).visibility = View.GONE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    view.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_comment_image).visibility = View.GONE
                                    return false
                                }
                            })
                            .apply(requestOptions)
                            .into(view.findViewById(R.id.commentviewitem_imageview_comment))
                    }
                } else {
                    view.findViewById<TextView>(R.id.commentviewitem_textview_comment).visibility =
                            View.VISIBLE
                    view.findViewById<ImageView>(R.id.commentviewitem_imageview_comment).visibility =
                        View.GONE
                    // Renders "userId: text"; an author with no userId shows as ": text".
                    view.findViewById<TextView>(R.id.commentviewitem_textview_comment).text = mapUserId[uid] + ": " + comments[position].comment
                }
            }
            // Only image-only comments open the zoom screen, with a one-element URL array and
            // download allowed.
            view.findViewById<ImageView>(R.id.commentviewitem_imageview_comment).setOnClickListener {
                if (comments[position].comment.isNullOrBlank()) {
                    if (!comments[position].imageUrl.isNullOrBlank()) {
                        val intent = Intent(this@CommentActivity, ZoomImageActivity::class.java)
                        intent.putExtra("arrImgUrl", arrayOf(comments[position].imageUrl))
                        intent.putExtra("isDownloadAble", true)
                        startActivity(intent)
                    }
                }
            }
        }

        fun onLoadUserIdForComment(uid: String) {
            // The uid is always updated, but the userId and the input text change only when the
            // userId is already cached.
            strCurSelectedUid = uid
            if (mapUserId.containsKey(uid)) {
                strCurSelectedUserId = mapUserId[uid].toString()
                findViewById<EditText>(R.id.comment_edit_message).setText("@$strCurSelectedUserId ")
            }
        }

        fun onLoadUserFragment(destinationUid: String){
            val intent = Intent()
            intent.putExtra("destinationUid", destinationUid)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        override fun getItemCount(): Int {
            return comments.size
        }

        /**
         * A plain holder; its views are looked up on every bind.
         */
        private inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
