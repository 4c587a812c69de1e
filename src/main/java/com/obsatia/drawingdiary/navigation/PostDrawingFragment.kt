/*
 * Lets a signed-in user pick, photograph or draw pictures, crop them, and post them with an
 * explanation to Firebase. Chosen pictures collect in arrImageUri through onActivityResult, with
 * single pictures sent through UCrop first. The upload button starts one Storage upload per
 * picture. Each finished upload adds its download URL to the shared contentDTO, and once the count
 * of URLs matches the list, one Firestore post is written. Followers then get an alarm, and the
 * fragment pops itself. Firebase handles and the follower list must be loaded in onViewCreated
 * before any upload, since the later steps read them.
 */
package com.obsatia.drawingdiary.navigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.bumptech.glide.RequestManager
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.util.BSDPhoto
import com.obsatia.drawingdiary.util.BSDSubscribe
import com.obsatia.drawingdiary.util.DrawingFromChillibitsActivity
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.HashTagChecker
import com.wang.avi.AVLoadingIndicatorView
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.random.Random

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PostDrawingFragment : Fragment() {
    // firebase
    var storage: FirebaseStorage? = null
    /**
     * Borrowed from MainActivity in onLoadFirebase, like the other Firebase fields here.
     */
    var firestore: FirebaseFirestore? = null
    var auth: FirebaseAuth? = null
    var uid: String? = null
    var userId:String? = null

    var mGlideRequestManager: RequestManager? = null

    /**
     * Name of the shared preferences file that holds the subscription flag read in onLoadAds.
     */
    val PREFS_NAME = "com.obsatia.drawingdiary"
    val REQUEST_PERMISSIONS_CODE = 1
    /**
     * Request codes for the activities started here; onActivityResult uses them to tell the
     * results apart.
     */
    val POST_PICK_IMAGE_FROM_ALBUM = 1000
    val POST_IMAGE_FROM_CAMERA = 1001
    val REQUEST_CODE_PHOTOEDITOR = 1005
    val REQUEST_CODE_DRAWING = 1006
    val POST_CROP_IMAGE = 1002
    /**
     * The single post being built; the switches, each finished upload and contentUploadForImage
     * all write into it.
     */
    var contentDTO = ContentDTO()

    /**
     * Content URI of the fixed camera output file; onActivityResult reads it back when the camera
     * returns.
     */
    var outputFileUriForSNS: Uri? = null
    /**
     * Pictures to upload, in order; index 0 is the cover image and decides imageUrl.
     */
    var arrImageUri: ArrayList<Uri> = ArrayList<Uri>()
    var intOpenCount = 1
    var isSubscribe: Boolean = false
    /**
     * Set once the Firestore post is written, so late upload callbacks cannot write it a second
     * time.
     */
    var isUploaded: Boolean = false

    /**
     * Checked in contentUpload, where only the value 0 blocks the upload; null lets it go on.
     */
    var intContinuedCount: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_drawing, container, false)
    }

    /**
     * onLoadFirebase must run before onGetFollower, because onGetFollower returns early while
     * firestore or uid is still null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onLoadImgUrl()
        onLoadGlide()
        onLoadAds()
        onLoadFirebase()
        onLoadButtons()
        onGetFollower()
        onSetFcmPush()
        onCheckPermission()
    }

    /**
     * When the fragment was opened with an "imgUrl" argument, the drawing screen starts at once
     * and its result comes back as REQUEST_CODE_DRAWING.
     */
    private fun onLoadImgUrl() {
        if (arguments != null) {
            val imgUrl = requireArguments().getString("imgUrl", null)
            val intent = Intent(activity, DrawingFromChillibitsActivity::class.java)
            if (imgUrl != null) {
                intent.putExtra("imgUrl", imgUrl)
                startActivityForResult(intent, REQUEST_CODE_DRAWING)
            }
        }
    }

    /**
     * Shares MainActivity's Glide manager; it stays null if the host is not a MainActivity.
     */
    private fun onLoadGlide() {
        if (activity != null) {
            val activityMain: MainActivity? = activity as MainActivity?
            if (activityMain != null) {
                mGlideRequestManager = activityMain.mGlideRequestManager
            }
        }
    }

    /**
     * Only users without the stored subscription flag see the loading indicator and the ad
     * request; the same flag later gates the watermark switch.
     */
    private fun onLoadAds() {
        if (activity!= null){
            val prefs1: SharedPreferences =
                requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            isSubscribe = prefs1.getBoolean("isSubscribe", false)
            if (!isSubscribe) {
                val progressBar =
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_post)
                progressBar?.visibility = View.VISIBLE
                MobileAds.initialize(context)
                requestAds()
            }
        }

    }

    /**
     * Asks for storage and camera access each time the view is created.
     */
    private fun onCheckPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            REQUEST_PERMISSIONS_CODE
        )
    }

    // Native ad shown to users without a subscription
    var adLoader: AdLoader? = null

    /**
     * The progress indicator shown in onLoadAds is hidden again by either the loaded or the failed
     * callback.
     */
    fun requestAds() {
        val adView = requireView().findViewById<TemplateView>(R.id.my_small_ad_template)
        adView.visibility = View.VISIBLE
        val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adLoader = AdLoader.Builder(context, adUnitId)
            .forUnifiedNativeAd(object: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                    val progressBar =
                        view?.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_post)
                    progressBar?.visibility = View.GONE
                    // The ad is shown only once the loader reports it has stopped loading.
                    if(!adLoader!!.isLoading){
                        val adView = view?.findViewById<TemplateView>(R.id.my_small_ad_template)
                        adView?.setNativeAd(unifiedNativeAd)
                    }
                }
            })
            .withAdListener(object: AdListener(){
                override fun onAdFailedToLoad(errorCode: Int) {
                    val progressBar =
                        view?.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_post)
                    progressBar?.visibility = View.GONE
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader?.loadAd(AdRequest.Builder().build())
    }


    /**
     * Lets MainActivity refresh the user's content before a new picture source is chosen.
     */
    private fun onLoadContentFromUser() {
        if (activity != null) {
            val activityMain: MainActivity? = activity as MainActivity?
            if (activityMain != null) {
                activityMain.onLoadContentFromUser()
            }
        }
    }

    /**
     * Wires the picture picker, the upload button and the three option switches to contentDTO.
     */
    private fun onLoadButtons() {
        // Choose how to add a picture
        requireView().findViewById<ImageView>(R.id.addphoto_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onLoadContentFromUser()
                    // The bottom sheet gets this fragment, so it can call back into
                    // onLoadInputType.
                    val bsdPhoto = BSDPhoto(this@PostDrawingFragment)
                    bsdPhoto.show(parentFragmentManager, bsdPhoto.tag)
                }

            })

        // Upload the selected pictures with the explanation
        requireView().findViewById<Button>(R.id.btn_upload_drawing)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Empty or blank text is caught later in contentUpload, which shows an error
                    // for each picture.
                    if (requireView().findViewById<EditText>(R.id.addphoto_edit_explain).text == null) return
                    val progressBar =
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_post)
                    progressBar?.visibility = View.VISIBLE
                    val strExplain =
                        requireView().findViewById<EditText>(R.id.addphoto_edit_explain).text.toString()
                    // Starts the uploads of every picture in arrImageUri; the post itself is
                    // written later by onCheckUploadCompleted.
                    contentUploadParallel(strExplain)

                    (activity as MainActivity).onHideKeyboard()

                }

            })

        // Downloadable; stays on while editing is allowed
        if (requireView().findViewById<Switch>(R.id.sw_is_downloadable) != null) {
            // While editable is on, turning downloadable off snaps it straight back to on. Setting
            // the same checked state again does not fire the listener, so this does not loop.
            requireView().findViewById<Switch>(R.id.sw_is_downloadable).setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        contentDTO.isDownloadAble = isChecked
                        if (requireView().findViewById<Switch>(R.id.sw_is_editable).isChecked) {
                            requireView().findViewById<Switch>(R.id.sw_is_downloadable).isChecked =
                                true
                            contentDTO.isDownloadAble = true
                        }
                    }
                }
            )
        }

        // Editable; also turns on downloadable
        if (requireView().findViewById<Switch>(R.id.sw_is_editable) != null) {
            // Turning editable on also forces downloadable on and shows a notice; turning editable
            // off leaves downloadable as it is.
            requireView().findViewById<Switch>(R.id.sw_is_editable).setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        contentDTO.isEditable = isChecked
                        if (isChecked) {
                            requireView().findViewById<Switch>(R.id.sw_is_downloadable).isChecked =
                                true
                            contentDTO.isDownloadAble = true
                            if (context != null) Toast.makeText(
                                context!!,
                                getString(R.string.txt_auto_colorization),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            )
        }

        // Watermark is only for subscribers; others get the subscribe sheet
        if (requireView().findViewById<Switch>(R.id.sw_is_watermark) != null) {
            // For non-subscribers the switch still moves, but contentDTO.isWatermark is left
            // unchanged and the subscribe sheet opens instead.
            requireView().findViewById<Switch>(R.id.sw_is_watermark).setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        if (isSubscribe) {
                            contentDTO.isWatermark = isChecked
                        } else {
                            if (activity != null) {
                                val bSDSubscribe = BSDSubscribe(activity as MainActivity)
                                bSDSubscribe.show(
                                    parentFragmentManager,
                                    bSDSubscribe.tag
                                )
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Any value other than POST_IMAGE_FROM_CAMERA opens the multi-select gallery picker.
     */
    fun onLoadInputType(intAddType: Int) {
        onLoadContentFromUser()
        if (intAddType == POST_IMAGE_FROM_CAMERA) {
            val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera writes into one fixed file, so each new photo overwrites the last one.
            val tempFilePath =
                File(context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Drawing_Camera.png")
            outputFileUriForSNS = FileProvider.getUriForFile(
                context!!,
                "com.obsatia.drawingdiary.fileprovider", tempFilePath
            )
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUriForSNS)
            // The camera starts only if some app can handle the capture intent; otherwise nothing
            // happens.
            if (takePhotoIntent.resolveActivity(context!!.packageManager) != null) {
                startActivityForResult(takePhotoIntent, POST_IMAGE_FROM_CAMERA)
            }
        } else {
            val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, POST_PICK_IMAGE_FROM_ALBUM)
        }
    }


    var intAddType = 0

    var followDTO: FollowDTO? = null
    var fcmPush: FcmPush? = null

    /**
     * Assumes the host is a MainActivity; the cast fails otherwise.
     */
    private fun onLoadFirebase() {
        storage = (activity as MainActivity).storage
        firestore = (activity as MainActivity).firestore
        auth = (activity as MainActivity).auth
        uid = (activity as MainActivity).uid
        userId = (activity as MainActivity).userId
    }

    private fun onSetFcmPush() {
        fcmPush = FcmPush()
    }

    /**
     * Starts one coroutine per picture, passing its index, which later goes into the file name and
     * timestampforId. The launched loop only awaits them and does nothing with the results.
     */
    private fun contentUploadParallel(strExplain: String) {
        val arrUnit = ArrayList<Deferred<Unit>>()

        for (i in arrImageUri.indices) {
            val job = GlobalScope.async {
                contentUpload(arrImageUri[i], i, strExplain)
            }
            arrUnit.add(job)
        }
        GlobalScope.launch {
            for (a in arrUnit) {
                a.await()
            }
        }
    }

    // Uploads one picture to Firebase Storage and records its download URL
    @SuppressLint("SimpleDateFormat")
    fun contentUpload(imageUri: Uri, intIdx: Int, strExplain: String) {

        // Read from the current Firebase user, not from the uid field copied from MainActivity.
        val uid = auth?.currentUser?.uid

        val explainText =
            view?.findViewById<EditText>(R.id.addphoto_edit_explain)?.text
        // Error toasts are sent through a Handler on a new HandlerThread; MyHandlerWithLooper
        // shows the toast and reloads the post screen.
        if (explainText == null || explainText.isBlank()) {
            val handlerThread = HandlerThread("MyHandlerThread")
            handlerThread.start()
            val handler = MyHandlerWithLooper(handlerThread.looper)
            val message = handler.obtainMessage().apply {
                what = 1
                obj = getString(R.string.upload_fail_no_photo)
            }
            handler.sendMessage(message)
            return
        }

        if (intContinuedCount != 0) {

            var storageRef: StorageReference? = null

            // The name has the form JPEG_<uid>_<yyyyMMdd_HHmmss>_<index>.png. The index keeps
            // pictures uploaded in the same second apart.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "JPEG_" + uid + "_" + timestamp + "_" + intIdx + ".png"

            storageRef = storage?.reference?.child("images")?.child(imageFileName)
            // Spreads the pictures' sort values apart by index. For example, index 2 adds 200000
            // ms, so pictures of one post keep their order and never share a value.
            val timestampforId = System.currentTimeMillis() + intIdx * 100000

            if (storageRef != null) {
                storageRef.putFile(imageUri)
                    .addOnSuccessListener {
                        // A second async call turns the stored file into a public download URL.
                        it.metadata!!.reference!!.downloadUrl.addOnSuccessListener { it ->

                            // The first picture is also the cover image
                            val image = it.toString()
                            // The cover is chosen by comparing the URI with the first list entry,
                            // not by the index.
                            if (imageUri == arrImageUri[0]) {
                                contentDTO.imageUrl = image
                            }
                            // The map is keyed by URL, so its size counts the pictures that have
                            // finished uploading.
                            contentDTO.imageUrls.put(image, timestampforId)

                            // Called after each picture finishes; only the last one triggers the
                            // post.
                            onCheckUploadCompleted( strExplain)
                        }
                    }
                    .addOnProgressListener {
                        // Logs progress as bytes sent over total bytes.
                        Log.d(
                            "addOnProgressListener",
                            it.bytesTransferred.toString() + "/" + it.totalByteCount.toString()
                        )
                    }
                    .addOnFailureListener { it ->
                        // Handle unsuccessful uploads
                        val handlerThread = HandlerThread("MyHandlerThread")
                        handlerThread.start()
                        val handler = MyHandlerWithLooper(handlerThread.looper)
                        val message = handler.obtainMessage().apply {
                            what = 1
                            obj = it.localizedMessage
                        }
                        handler.sendMessage(message)
                    }
            }
        } else {
            val handlerThread = HandlerThread("MyHandlerThread")
            handlerThread.start()
            val handler = MyHandlerWithLooper(handlerThread.looper)
            val message = handler.obtainMessage().apply {
                what = 1
                obj = getString(R.string.upload_fail_no_photo)
            }
            handler.sendMessage(message)
        }
    }

    /**
     * The post is written when the number of stored URLs equals the number of chosen pictures. For
     * example, with 3 pictures the third success writes it, and isUploaded stops any later call.
     * Needs the uid field set by onLoadFirebase.
     */
    internal fun onCheckUploadCompleted( strExplain: String) {
        if (arrImageUri.size == contentDTO.imageUrls.size && !isUploaded) {
            contentUploadForImage(uid!!, strExplain)
            isUploaded = true
        }
        Log.d("onCheckUploadCompleted", contentDTO.imageUrls.size.toString())
    }

    /**
     * Fills the remaining contentDTO fields and saves it as a new document. It then notifies
     * followers and leaves the screen; the success toast appears before the write is started.
     */
    fun contentUploadForImage(uid: String, strExplain: String) {
        if (context != null) {
            Toast.makeText(context!!, getString(R.string.upload_success), Toast.LENGTH_SHORT).show()
        }

        // One value serves as the creation time, the sort key and the time stored with each
        // hashtag.
        val timestamp = System.currentTimeMillis()
        contentDTO.uid = uid
        contentDTO.explain = strExplain
        if (activity != null) {
            val activityMain: MainActivity? = activity as MainActivity?
            if (activityMain != null) {
                // Copied from MainActivity only when the host is available.
                contentDTO.intContinuedCount = activityMain.intContinuedCount
            }
        }
        contentDTO.timestamp = timestamp
        contentDTO.timestampforsort = timestamp

        // Collect the hashtags from the explanation
        if (activity != null) {
            if (contentDTO.explain != null) {
                // Each tag found in the explanation is stored as a map key, so a repeated tag is
                // kept once.
                val arrTagsFromChecker =
                    HashTagChecker(activity!!, contentDTO.explain!!).arrTags
                if (arrTagsFromChecker.isNotEmpty()) {
                    for (strtag in arrTagsFromChecker) {
                        contentDTO.hashTags.put(strtag, timestamp)
                    }
                }
            }
        }

        // document() with no path creates a new id locally; the id is stored in the post before it
        // is saved.
        val postDoc: DocumentReference? = firestore?.collection("drawingdiaries")?.document()
        contentDTO.docId = postDoc!!.id

        // Random index used for random ordering
        val randIdx = Random.nextInt(0, 100000)
        contentDTO.randIdx = randIdx

        // The write is not awaited; the screen closes without waiting for it to finish.
        postDoc.set(contentDTO)
        (activity as MainActivity?)?.newSorting = true // the home lists load again and show the new post

        // Uses followDTO as loaded by onGetFollower; if that read has not finished yet, no
        // follower is notified.
        onNoticeFollowers()

        val progressBar =
            requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_from_post)
        progressBar?.visibility = View.GONE

        // Leaves the posting screen once the post has been handed to Firestore.
        activity?.supportFragmentManager?.popBackStack()

    }

    /**
     * Every result that changes the selection resets arrImageUri first. Single pictures then go to
     * UCrop, whose result replaces the only entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == POST_PICK_IMAGE_FROM_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // A new pick replaces the earlier selection, even when the pick is then rejected
                // for being too large.
                arrImageUri = ArrayList()
                if (null != data?.clipData) { // several pictures picked
                    val itemCount: Int = data?.clipData?.itemCount!!
                    // Up to 7 pictures are accepted. Picking 8 or more shows an error and leaves
                    // the list empty.
                    if (itemCount < 8) {
                        for (i in 0..itemCount - 1) {
                            val imageUri = data?.clipData?.getItemAt(i)?.uri
                            arrImageUri.add(imageUri!!)
                        }
                    } else {
                        Toast.makeText(
                            context!!,
                            getString(R.string.txt_limited_figure_count_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (null != data?.data) {  // a single picture, cropped first
                    val imageUri: Uri? = data?.data
                    arrImageUri.add(imageUri!!)
                    onLoadUCrop(imageUri)
                }
                // Shows the first chosen picture as the preview.
                if (arrImageUri.size > 0 && arrImageUri[0] != null) {
                    requireView().findViewById<ImageView>(R.id.addphoto_image)
                        ?.setImageURI(arrImageUri[0])
                }
            }
        } else if (requestCode == POST_IMAGE_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                val file =
                    File(context!!.cacheDir, "Drawing_Camera_Temp_" + ".png")
                val yourDestinationUri = Uri.fromFile(file)
                if (outputFileUriForSNS != null) {
                    // The photo replaces any earlier selection, as a new pick does.
                    arrImageUri = ArrayList()
                    arrImageUri.add(outputFileUriForSNS!!)
                    onLoadUCrop(outputFileUriForSNS!!)
                }
            }
        } else if (requestCode == POST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            val resultUri = UCrop.getOutput(data!!)
            // The cropped file replaces the entry only when exactly one picture is chosen.
            if (arrImageUri.size == 1) {
                arrImageUri[0] = resultUri!!
            }
            if (resultUri != null) {
                requireView().findViewById<ImageView>(R.id.addphoto_image)
                    ?.setImageURI(resultUri)
            }
        } else if ((data != null) && (resultCode == Activity.RESULT_OK)) {
            if (requestCode == REQUEST_CODE_PHOTOEDITOR) {
                val newFilePath = Uri.parse(data.getStringExtra("uriFile"))

                if (newFilePath != null) {
                    arrImageUri = ArrayList()
                    arrImageUri.add(newFilePath)
                    onLoadUCrop(newFilePath)
                }
            } else if (requestCode == REQUEST_CODE_DRAWING) {
                val newFilePath = Uri.parse(data.getStringExtra("DrawingPath"))
                if (newFilePath != null) {
                    arrImageUri = ArrayList()
                    arrImageUri.add(newFilePath)
                    onLoadUCrop(newFilePath)
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop reported an error
            Toast.makeText(context!!, getString(R.string.txt_UCrop_Error), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Saves the bitmap into the shared MediaStore images and returns the Uri parsed from the path
     * that the call returns.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path: String =
            MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Crops into one fixed cache file, capped at 1024 by 1024 pixels. Each crop overwrites the
     * previous output, so only one cropped picture exists at a time.
     */
    private fun onLoadUCrop(imageUri: Uri) {
        val destinationUri = Uri.fromFile(File(context!!.cacheDir, "Drawing_Temp_" + ".png"))
        UCrop.of(imageUri, destinationUri)
            .withMaxResultSize(1024, 1024)
            .start(context!!, this, POST_CROP_IMAGE)
    }

    /**
     * Reads the user's document as a FollowDTO in the background; onNoticeFollowers later uses its
     * followers map.
     */
    fun onGetFollower() {
        if (firestore != null && uid != null) {
            val userDoc: DocumentReference? =
                uid?.let { firestore!!.collection("users").document(it) }
            userDoc?.get()?.addOnCompleteListener {
                if (it.isSuccessful) {
                    followDTO = it.result?.toObject(FollowDTO::class.java)
                }
            }
        }
    }

    // Sends a notification about the new post to every follower
    fun onNoticeFollowers() {
        if (followDTO != null) {
            for (destUid in followDTO!!.followers!!.keys) {
                if (destUid != null && userId != null && contentDTO != null && contentDTO!!.docId != null) {
                    postAlarm(destUid, userId!!, contentDTO!!.docId!!)
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the push send for this follower has finished, so followers
     * are notified one after another. The Firestore write is not awaited.
     */
    fun postAlarm(destinationUid: String, userId: String, docId: String) {
        runBlocking {

            // Store the alarm in Firestore, then push it through FCM
            var alarmDTO = AlarmDTO().also {
                it.destinationUid = destinationUid
                it.uid = uid
                it.kind = 3
                it.timestamp = System.currentTimeMillis()
                it.docId = docId
                it.message = userId + getString(R.string.alarm_post)
            }
            firestore!!.collection("alarms").document().set(alarmDTO)
            val job = GlobalScope.launch {
                fcmPush?.sendMessage(alarmDTO, "\uc54c\ub9bc \uba54\uc138\uc9c0\uc785\ub2c8\ub2e4.")
            }
            job.join()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Handles messages on the looper it is given, here the looper of a new HandlerThread rather
     * than the main thread.
     */
    inner class MyHandlerWithLooper(looper: Looper) : Handler(looper) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                // Only code 1 is sent in this class; it shows the message text and reloads the
                // post screen through MainActivity.
                1 -> {
                    if (context != null) {
                        Toast.makeText(
                            context!!,
                            message.obj.toString(),
                            Toast.LENGTH_SHORT
                        ).show()
                        (activity as MainActivity).onLoadPostFragment()
                        Log.d("MyHandler", "Do something1")
                    }
                }
                // Codes 2, 3 and 4 only write to the log.
                2 -> {
                    Log.d("MyHandler", "Do something2");
                }
                3 -> {
                    Log.d("MyHandler", "Do something3");
                }
                4 -> {
                    // arg1, arg2, obj test
                    Log.d(
                        "MyHandler",
                        "Do something4, arg1: ${message.arg1}, arg2: ${message.arg2}, obj: ${message.obj}"
                    );
                }
            }
        }
    }
}
