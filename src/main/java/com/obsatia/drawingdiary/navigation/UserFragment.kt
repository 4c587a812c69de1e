/*
 * Shows one user's profile page: name, introduction, profile picture, follower and following
 * counts, and a paged list of that user's drawing diary posts. onViewCreated first copies the
 * Firebase handles and the signed-in uid from MainActivity, then the "destinationUid" argument
 * decides whether the owner controls (edit name and introduction, sign out, change picture) or the
 * visitor controls (follow, message, block) are wired. Two Firestore snapshot listeners keep the
 * counts and the profile image live; onStop removes them and onResume registers them again. The
 * inner adapter loads posts five at a time, newest first, and caches each owner's name, image URL
 * and comment count in maps shared with the fragment. Results from the image picker, the cropper
 * and other activities return through onActivityResult, told apart by the request-code fields.
 */
package com.obsatia.drawingdiary.navigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.obsatia.drawingdiary.LoginActivity
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.ContentDTO
import com.obsatia.drawingdiary.model.FollowDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.util.DrawingDiaryViewPager
import com.obsatia.drawingdiary.util.FcmPush
import com.obsatia.drawingdiary.util.HashTagChecker
import com.obsatia.drawingdiary.util.TimeConverter
import com.wang.avi.AVLoadingIndicatorView
import com.yalantis.ucrop.UCrop

import java.io.File


import kotlinx.coroutines.runBlocking

import me.relex.circleindicator.CircleIndicator

/**
 * Profile screen for the user in the "destinationUid" argument. The host must be MainActivity,
 * because several methods cast activity to it and read its shared Firebase, Glide and ad objects.
 */
@SuppressLint("WrongConstant")
class UserFragment : Fragment() {

    val TAG: String = "com.obsatia.drawingdiary"
    // Reports go to this account as alarms (kind 4); its own reports count twice.
    var developerUid: String = ""

    /**
     * Root view from onCreateView. Most view lookups go through it with !!, so they must not run
     * before onCreateView.
     */
    var fragmentView: View? = null

    /**
     * These handles are copied from MainActivity in onLoadFirebase. They stay null when no
     * activity is attached, and calls made through ?. on them then do nothing.
     */
    var auth: FirebaseAuth? = null
    var firestore: FirebaseFirestore? = null
    var storage: FirebaseStorage? = null
    /**
     * Glide manager borrowed from MainActivity in onLoadGlide. getProfileImage and
     * onBindViewHolder dereference it with !!, so onLoadGlide must run before them.
     */
    var mGlideRequestManager: RequestManager? = null
    /**
     * The signed-in user's users document as held locally. requestBlock edits it and writes it
     * back whole, and it treats null as "no document yet".
     */
    var followDTO: FollowDTO? = null
    /**
     * Registration of the profile-image snapshot listener. Null means it is not registered, which
     * is what onResume tests.
     */
    var imageprofileListenerRegistration: ListenerRegistration? = null
    /**
     * Registration of the follower-count snapshot listener, with the same null rule as the image
     * registration.
     */
    var followListenerRegistration: ListenerRegistration? = null
    var fcmPush: FcmPush? = null

    //글수, 팔로워, 팔로잉 카운트를 위한 변수
    var destinationUid: String? = null
    /**
     * Set by the follower snapshot: true when the signed-in uid is among the viewed user's
     * followers.
     */
    var isFollowing = false

    /**
     * Signed-in uid. It is null when nobody is signed in. Comparing it with destinationUid decides
     * whether this is one's own profile.
     */
    var currentUserUid: String? = null
    /**
     * Display name of the signed-in user, taken from MainActivity. It is passed on to the follow
     * list, the comment screen and the alarms.
     */
    var currentUserUserId: String? = null
    /**
     * Display name of the viewed user, filled in by checkUserIdIntroduce once the userId document
     * has loaded.
     */
    var destinationUserUserId: String? = null
    var userIdDTO: UserIdDTO? = null


    /**
     * Changing the profile picture takes two steps: the picker returns with this code, and its
     * result starts UCrop with POST_CROP_IMAGE.
     */
    val PICK_PROFILE_FROM_ALBUM = 10
    val POST_CROP_IMAGE = 1002


    /**
     * Request code for FollowListActivity. A result carrying a uid opens that user's profile on
     * top of this one.
     */
    val ACCESS_USER_ID = 1003

    val REQUEST_COMMENT = 2
    val REQUEST_FAVORITE = 3
    val REQUEST_MESSAGE = 4


    /**
     * Page guard for getMoreContents. It clears the flag before querying and skips while the flag
     * is false, so at most one next-page request is in flight.
     */
    var isLoadedComplete = true
    /**
     * Query cursor for paging. getMoreContents passes it to startAfter with !!, so the first page
     * must have set it.
     */
    var lastSnapshot: DocumentSnapshot? = null
    var arrayUserId = ArrayList<String>()
    var adapter: UserFragmentRecyclerViewAdapter? = null
    /**
     * Position of the most recently bound row, updated at the end of every onBindViewHolder.
     */
    var lastPosition: Int? = null

    /**
     * Posts shown by the adapter and counted by getItemCount. The adapter's init clears it before
     * loading the first page.
     */
    var contentDTOs = ArrayList<ContentDTO>()
    /**
     * Caches keyed by owner uid (name, image URL) and by post docId (comment count). A cached
     * entry lets onBindViewHolder skip a Firestore read.
     */
    val mapUserId = HashMap<String, String>()
    val mapUserProfileImgUrl = HashMap<String, String>()
    val commentSize = HashMap<String?, Int>()


    /**
     * Spacing of ad rows in onBindViewHolder.
     */
    private var adInterval: Int = 3

    /**
     * Inflates fragment_user without attaching it to the container and keeps the root in
     * fragmentView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentView = inflater!!.inflate(R.layout.fragment_user,container,false)

        return fragmentView
    }

    /**
     * The order matters. onLoadFirebase sets currentUserUid, which onSetListener compares against.
     * onSetListener sets destinationUid, which getFollower and getProfileImage use. getBlocking
     * fetches the signed-in user's users document after that.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        developerUid = getString(R.string.developer_uid)

        requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_user)?.visibility = View.VISIBLE

        onLoadFirebase()
        onSetListener()

        onLoadGlide()

        getFollower()

        getProfileImage()

        getBlocking()
    }

    /**
     * Wires the buttons for either the owner view or the visitor view. The follow-list tap is
     * wired in both cases.
     */
    private fun onSetListener(){

        // Without arguments, no own or visitor buttons are wired, and destinationUid stays null.
        if (arguments != null) {
            destinationUid = arguments!!.getString("destinationUid")

            //userId
            checkUserIdIntroduce()

            // Own profile: the message and block buttons are hidden, and the edit buttons are
            // shown.
            if(destinationUid != null && destinationUid == currentUserUid) {
                fragmentView!!.findViewById<Button>(R.id.account_btn_message).visibility = View.GONE
                fragmentView!!.findViewById<Button>(R.id.account_btn_blocking).visibility = View.GONE
                fragmentView!!.findViewById<Button>(R.id.account_btn_edit_introduce).visibility = View.VISIBLE

                fragmentView?.findViewById<Button>(R.id.account_btn_edit_introduce)?.setOnClickListener {
                    var strIntroduce = fragmentView?.findViewById<TextView>(R.id.account_tv_introduce)?.text?.toString()
                    showAlertToEditIntroduce(strIntroduce)
                }

                fragmentView!!.findViewById<Button>(R.id.account_btn_edit_userId).visibility = View.VISIBLE

                fragmentView?.findViewById<Button>(R.id.account_btn_edit_userId)?.setOnClickListener {
                    showAlertToEditUserId()
                }

                // On one's own profile the follow button becomes a sign-out button.
                fragmentView!!.findViewById<Button>(R.id.account_btn_follow_signout).text = getString(R.string.signout)
                fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.setOnClickListener {
                    // Opens LoginActivity and finishes the host activity before signing out of
                    // Firebase.
                    startActivity(Intent(activity, LoginActivity::class.java))

                    activity?.finish()

                    if(auth != null)
                        auth?.signOut()
                }

                fragmentView?.findViewById<ImageView>(R.id.account_iv_profile)?.setOnClickListener {
                    // The picker only opens when storage read permission is already granted.
                    // Without it the tap does nothing, because no permission is requested here.
                    if(ContextCompat.checkSelfPermission(activity!!,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        val photoPickerIntent = Intent(Intent.ACTION_PICK)
                        photoPickerIntent.type = "image/*"
                        startActivityForResult(photoPickerIntent, PICK_PROFILE_FROM_ALBUM)
                    }
                }

            } else {
                // Someone else's profile: the name can't be edited, and the shared button follows
                // or unfollows.
                fragmentView!!.findViewById<Button>(R.id.account_btn_edit_userId).visibility = View.GONE

                fragmentView!!.findViewById<Button>(R.id.account_btn_follow_signout).text = getString(R.string.follow)
                fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.setOnClickListener(FollowClickListener(this))

                fragmentView?.findViewById<Button>(R.id.account_btn_message)?.setOnClickListener {

                    //채팅방으로 이동
                    onLoadMessageActivity()

                }

                fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setOnClickListener(BlockingClickListener(this))

            }

        }

        // The follow list gets the viewed uid plus the signed-in uid and name. A picked user comes
        // back under ACCESS_USER_ID.
        fragmentView?.findViewById<LinearLayout>(R.id.layout_follow_list)?.setOnClickListener {
            val intent = Intent(context, FollowListActivity::class.java).apply {
                putExtra("destinationUid", destinationUid)
                putExtra("currentUserUserId", currentUserUserId)
                putExtra("currentUserUid", currentUserUid)
            }

            startActivityForResult(intent, ACCESS_USER_ID)
        }
    }

    /**
     * Gives the post list its layout manager, then loads the signed-in user's users document.
     * FollowBlockingCompleteListener handles the result. The request is skipped when nobody is
     * signed in.
     */
    private fun getBlocking(){
        fragmentView?.findViewById<RecyclerView>(R.id.account_recyclerview)?.layoutManager = LinearLayoutManager(activity!!)

        if(currentUserUid != null)
            firestore?.collection("users")?.document(currentUserUid!!)
                ?.get()
                    ?.addOnCompleteListener(FollowBlockingCompleteListener(this))
                    ?.addOnFailureListener(LogFailureListener)
    }

    /**
     * Shows the progress bar, then fetches every chat document whose users map has a value above 0
     * for the signed-in uid, highest value first. The tap time goes to
     * OnLoadMessageActivityListener along with the results.
     */
    fun onLoadMessageActivity(){
        requireView().findViewById<AVLoadingIndicatorView>(R.id.progress_bar_user)?.visibility = View.VISIBLE

        // Field path into the chat's users map. For uid "abc" the key is "users.abc".
        val keyForChat = "users." + currentUserUid
        val valueForChat = System.currentTimeMillis()
        firestore?.collection("chat")
            ?.whereGreaterThan(keyForChat, 0)
            ?.orderBy(keyForChat, Query.Direction.DESCENDING)
            ?.get()
            ?.addOnCompleteListener(OnLoadMessageActivityListener(this, valueForChat))
    }

    override fun onResume() {
        super.onResume()
        // The snapshot listeners removed in onStop are registered again on return.
        if (followListenerRegistration == null) getFollower()
        if (imageprofileListenerRegistration == null) getProfileImage()
    }

    /**
     * Reuses MainActivity's Glide manager instead of creating one for this fragment.
     */
    private fun onLoadGlide() {
        if (activity != null) {
            val mainActivity = activity as MainActivity
            mGlideRequestManager = mainActivity.mGlideRequestManager
        }
    }

    /**
     * Copies the shared Firebase objects, the signed-in name and the push helper from
     * MainActivity, then derives currentUserUid from the copied auth.
     */
    fun onLoadFirebase(){
        if (activity != null) {
            val mainActivity = activity as MainActivity
            auth = mainActivity.auth
            firestore = mainActivity.firestore
            storage = mainActivity.storage
            currentUserUserId = mainActivity.userId
            fcmPush = mainActivity.fcmPush
        }

        // Stays null when auth is null or no user is signed in.
        currentUserUid = auth?.currentUser?.uid
    }

    @SuppressLint("WrongConstant")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_PROFILE_FROM_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                val imageUri: Uri? = data?.data

                // A fixed file name in the cache directory, so each crop overwrites the previous
                // temporary file.
                val destinationURI = Uri.fromFile(File(context!!.cacheDir, "Drawing_Temp_" + ".png"))

                // Square crop capped at 800x800 pixels. The cropped result returns here with
                // POST_CROP_IMAGE.
                UCrop.of(imageUri!!, destinationURI)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(800, 800)
                    .start(context!!, this, POST_CROP_IMAGE)
            }

        } else {
            if (requestCode == POST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
                // Uploads to userProfileImages/<destinationUid>. The path depends only on the uid,
                // so a new picture replaces the old object. Only one's own profile wires the
                // picker.
                val resultUri: Uri? = UCrop.getOutput(data!!)

                storage?.let {
                    var imageRef = it.reference.child("userProfileImages")
                    var fileName = destinationUid!!

                    // ImageUploadSuccessListener gets the local URI once the upload has finished.
                    imageRef.child(fileName).putFile(resultUri!!).addOnSuccessListener(
                        ImageUploadSuccessListener(this, resultUri)
                    )
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {

                if (activity != null)
                    Toast.makeText(context!!, activity!!.getString(R.string.txt_UCrop_Error), Toast.LENGTH_SHORT).show()

            } else if (requestCode == ACCESS_USER_ID && resultCode == Activity.RESULT_OK) {

                // A user picked in the follow list opens as a new profile page.
                onLoadUserFragment(data!!.getStringExtra("destinationUid").toString())
            } else if (requestCode == REQUEST_FAVORITE && resultCode == Activity.RESULT_OK) {

                onLoadUserFragment(data!!.getStringExtra("destinationUid").toString())
            }
        }
    }

    /**
     * Pushes a new UserFragment for the given uid onto main_content and marks the account tab as
     * selected.
     */
    fun onLoadUserFragment(destinationUid: String){
        val fragment = UserFragment()
        var bundle = Bundle()
        bundle.putString("destinationUid", destinationUid)
        fragment.arguments = bundle
        // add rather than replace keeps this fragment underneath, so Back returns to it.
        activity!!.supportFragmentManager.beginTransaction()
            .add(R.id.main_content, fragment)
            .addToBackStack(null)
            .commit()

        if (activity != null) {
            var bottomNavigationView =
                (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
            bottomNavigationView.menu.findItem(R.id.action_account).isChecked = true
        }

    }


    /**
     * Adapter for the viewed user's posts. It reads and writes the fragment's lists, caches and
     * paging fields, and delegates each tap and Firestore callback to a listener class.
     */
    inner class UserFragmentRecyclerViewAdapter(mGlideRequestManager: RequestManager?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Lets the listener classes reach the enclosing fragment.
         */
        val fragment: UserFragment get() = this@UserFragment

        private var unifiedNativeAd: UnifiedNativeAd? = null
        private var unifiedNativeAdUsed: UnifiedNativeAd? = null
        private var adLoader: AdLoader? = null
        private var arrUnifiedNativedAdvertiser =  ArrayList<String>()
        /**
         * Hides MainActivity's bottom progress bar. It then clears the list and requests the first
         * five posts of destinationUid, newest first. ContentsLoadListener receives them.
         */
        init {
            if (activity != null) {
                val mainActivity = activity as MainActivity
                mainActivity.findViewById<AVLoadingIndicatorView>(R.id.progress_bar_bottom).visibility = View.INVISIBLE
            }

            contentDTOs.clear()
            firestore?.collection("drawingdiaries")
                    ?.orderBy("timestamp",Query.Direction.DESCENDING)
                    ?.whereEqualTo("uid", destinationUid)
                    ?.limit(5)
                    ?.get()
                    ?.addOnCompleteListener(ContentsLoadListener(this))
        }

        /**
         * Loads the next five posts after lastSnapshot with the same ordering and filter as the
         * first page. The call is ignored while a previous page request is pending.
         */
        fun getMoreContents() {
            if (isLoadedComplete == true) {
                isLoadedComplete = false

                firestore?.collection("drawingdiaries")
                    ?.orderBy("timestamp",Query.Direction.DESCENDING)
                    ?.whereEqualTo("uid", destinationUid)
                    ?.startAfter(lastSnapshot!!)
                    ?.limit(5)
                    ?.get()
                    ?.addOnCompleteListener(MoreContentsListener(this))
            }
        }

        /**
         * Reads the comments subcollection of one post so its count can be shown. This only
         * happens when MainActivity's intBuildVer is above 28; a null version counts as 0 and is
         * skipped.
         */
        fun getCommentSize(docId: String?) {
            if (activity != null) {
                val mainActivity = activity as MainActivity
                if ((mainActivity.intBuildVer ?: 0) > 28) {
                    firestore?.collection("drawingdiaries")?.document(docId!!)
                        ?.collection("comments")
                        ?.get()
                        ?.addOnCompleteListener(CommentSizeCompleteListener(this, docId))
                }
            }
        }

        /**
         * Every row, ad or not, uses item_detail. The ad template inside it is shown or hidden per
         * position.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_detail, parent, false)

            return CustomViewHolder(view)
        }

        /**
         * Rows are recycled, so every toggled view is set explicitly on each bind: ad template,
         * share and edit icons, indicator, counters, and owner buttons.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as CustomViewHolder

            // The ad template shows on position 0 and on every position where (position + 1) is a
            // multiple of adInterval. With adInterval = 3 that is positions 0, 2, 5, 8 and so
            // on. Subscribers see it hidden on those positions too.
            if((position + 1) % adInterval == 0 || position == 0) {
                if (activity != null) {
                    val mainActivity = activity as MainActivity
                    if (!mainActivity.isSubscribe) {
                        viewHolder.itemView.findViewById<TemplateView>(R.id.my_template).visibility =
                            View.VISIBLE
                        mainActivity.requestAds(viewHolder.itemView, true)
                    } else {
                        viewHolder.itemView.findViewById<TemplateView>(R.id.my_template).visibility =
                            View.GONE
                    }
                }
            } else{
                viewHolder.itemView.findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
            }


            // Uid of the post's author, used for the profile lookups and the owner-only buttons.
            val ownerUid = contentDTOs[position].uid!!

            // Both icons are hidden first and shown only when the post's flag is true. The flags
            // are read with !!, so each post must carry them.
            viewHolder.itemView.findViewById<ImageView>(R.id.imgv_share).visibility = View.INVISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.imgv_edit_image).visibility = View.INVISIBLE

            if(contentDTOs[position].isDownloadAble!!)
                viewHolder.itemView.findViewById<ImageView>(R.id.imgv_share).visibility = View.VISIBLE

            if(contentDTOs[position].isEditable!!)
                viewHolder.itemView.findViewById<ImageView>(R.id.imgv_edit_image).visibility = View.VISIBLE

            //유저 프로필
            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_profile_image)
                .setImageResource(R.drawable.ic_account_circle_black_24dp)

            //업로드 시간 표시
            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_time_textview)
                .text = TimeConverter().convertLongToTime(contentDTOs[position].timestamp!!)

            // On a cache miss, profileImages/<ownerUid> is fetched, and the listener fills this
            // row's view. On a hit, the cached URL is loaded at once as a 50x50 circle.
            if (!mapUserProfileImgUrl.containsKey(ownerUid)) {
                firestore?.collection("profileImages")?.document(ownerUid)
                    ?.get()
                    ?.addOnCompleteListener(ProfileImageUrlListener(this, ownerUid, viewHolder.itemView))

            } else {
                val strProfileImage = mapUserProfileImgUrl[ownerUid]

                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .circleCrop()
                    .priority(Priority.IMMEDIATE)

                mGlideRequestManager!!
                    .load(strProfileImage)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .override(50, 50)
                    .apply(requestOptions)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_profile_image))
            }

            // Same cache-or-fetch pattern for the owner's display name from the userId collection.
            if(!mapUserId.containsKey(ownerUid)) {
                firestore?.collection("userId")?.document(ownerUid)
                    ?.get()
                    ?.addOnCompleteListener(ProfileTextLoadListener(this, ownerUid, viewHolder.itemView))

            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_profile_textview).text = mapUserId.get(ownerUid)
            }

            // The follow label is not used on a profile page.
            viewHolder.itemView.findViewById<TextView>(R.id.tv_follow).visibility = View.GONE


            // imageUrls is a map. It is ordered by PairSecondComparator and only its keys are kept
            // as the page order.
            val sortedImageURI = contentDTOs[position].imageUrls
                ?.toList()
                ?.sortedWith(PairSecondComparator())
                ?.toMap()
                ?.keys
                ?.toList()

            // Posts without an imageUrls map, or with an empty one, fall back to a single page
            // from imageUrl.
            val validSortedImageURI = if(!sortedImageURI.isNullOrEmpty()) sortedImageURI
            else listOf<String>(contentDTOs[position].imageUrl!!)

            // Each bind gives the pager a new DrawingListAdapter for this post's pages.
            if(activity != null) {
                val mainActivity = activity as MainActivity
                val drawingListAdapter = DrawingListAdapter(
                    contentDTOs[position],
                    validSortedImageURI,
                    mainActivity
                )
                viewHolder.itemView.findViewById<DrawingDiaryViewPager>(R.id.mViewPager_detail_image)
                    .adapter = drawingListAdapter
            }

            // The dot indicator appears only with several pages. Three URLs show it, one hides it.
            viewHolder.itemView.findViewById<CircleIndicator>(R.id.indicator).visibility = View.INVISIBLE
            if (validSortedImageURI!!.size > 1) {
                viewHolder.itemView.findViewById<CircleIndicator>(R.id.indicator).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<CircleIndicator>(R.id.indicator)
                    .setViewPager(viewHolder.itemView.findViewById(R.id.mViewPager_detail_image))
            }

            //내용 표시
            val hashTagChecker = HashTagChecker(activity!!, contentDTOs[position].explain!!)
            // HashTagChecker builds the spanned text. LinkMovementMethod makes its spans respond
            // to taps.
            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_explain_textview)
                .text = hashTagChecker.ss
            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_explain_textview).movementMethod = LinkMovementMethod.getInstance()

            // The streak label appears only above 1; for a count of 4 it reads 연속 4일.
            if(contentDTOs[position].intContinuedCount > 1) {
                viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview)
                    .text = "연속 ${contentDTOs[position].intContinuedCount}일"
            }
            else
                viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_countinuedcount_textview).visibility = View.INVISIBLE

            // The favorite listener gets the row view so it can update this row after the tap.
            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview).setOnClickListener(
                UserFavoriteClickListener(this, position, viewHolder.itemView))

            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_warning_imageview).setOnClickListener(
                WarningClickListener(this, position))

            // favorites is keyed by uid, so the filled heart shows when the signed-in uid is a
            // key.
            if (contentDTOs[position].favorites.containsKey(currentUserUid)) {
                //좋아요 버튼 이미지 활성화
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                    .setImageResource(R.drawable.ic_baseline_favorite_24_red)
            } else {
                //좋아요 버튼 이미지 비활성화
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_favorite_imageview)
                    .setImageResource(R.drawable.ic_baseline_favorite_border_24)
            }

            // The count is the number of entries in favorites. Two entries give 좋아요2개.
            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview).text =
                "좋아요" + contentDTOs[position].favorites.size + "개"
            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_favoritecounter_textview)
                .setOnClickListener(FavoriteListClickListener(this, position))

            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_readcounter_textview).text = "보기" + contentDTOs[position].intViews + "번"

            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_comment_imageview)
                .setOnClickListener(CommentClickListener(this, position, ownerUid))

            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_to_latest_imageview)
                .setOnClickListener(LatestContentClickListener(this, position))


            // Without a cached count the line is hidden. With one, it is shown only above build
            // version 28.
            if (commentSize[contentDTOs[position].docId] == null) {
                viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).visibility = View.GONE

            } else {
                val mainActivity = activity as MainActivity
                if ((mainActivity.intBuildVer ?: 0) > 28) {
                    viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview).text = "댓글 ${commentSize[contentDTOs[position].docId]}개 모두 보기"
                }
            }


            viewHolder.itemView.findViewById<TextView>(R.id.detailviewitem_comment_count_textview)
                .setOnClickListener(CommentCountClickListener(this, position, ownerUid))

            //내 글만 수정과 삭제 버튼 가능하게 함
            if (ownerUid != currentUserUid) {
                // Edit and delete listeners are still attached below, but non-owners can't reach
                // them because the icons are gone.
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_edit_imageview).visibility = View.GONE
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_delete_imageview).visibility = View.GONE
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_edit_imageview).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_delete_imageview).visibility = View.VISIBLE
            }

            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_edit_imageview).setOnClickListener(EditContentClickListener(this, position))
            viewHolder.itemView.findViewById<ImageView>(R.id.detailviewitem_delete_imageview).setOnClickListener(DeleteConfirmClickListener(this, position))
            lastPosition = position
        }


        /**
         * Ad rows are drawn inside post rows, so the count is the number of posts only.
         */
        override fun getItemCount(): Int {
            return contentDTOs.size //전체 이미지 수
        }

        /**
         * Holds no view references; bind code looks views up on itemView each time.
         */
        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }

        /**
         * Asks for confirmation. OK hands the post to LatestContentOkListener, and cancel goes to
         * CancelClickListener.
         */
        fun onSetLatestContent(contentDTO: ContentDTO){
            if (activity != null) {
                val mainActivity = activity as MainActivity
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle(R.string.txt_load_ads_for_latest_diary_subs)
                builder.setPositiveButton(android.R.string.ok, LatestContentOkListener(this, contentDTO))
                builder.setNegativeButton(android.R.string.cancel, CancelClickListener)
                builder.show()
            }
        }

        /**
         * runBlocking holds the calling thread until LatestContentDbAction's suspending work
         * returns.
         */
        fun onSetLatestContentDB(contentDTO: ContentDTO){
            runBlocking { LatestContentDbAction(this@UserFragmentRecyclerViewAdapter, contentDTO)() }
        }

        /**
         * Deletes a Storage object. The success and failure listeners receive the adapter so they
         * can update the list or report an error.
         */
        fun onDeleteFile(photoRef: StorageReference){
            photoRef.delete()
                .addOnSuccessListener(DeleteFileSuccessListener(this))
                .addOnFailureListener(DeleteFileFailureListener(this))
        }

        /**
         * Shows the "submitted" toast before the transaction runs. An alarm goes to developerUid
         * only when the transaction reports a new report and the signed-in name is known.
         */
        fun onWarningEvent(position: Int){
            if (activity != null) {
                Toast.makeText(activity!!, activity!!.getString(R.string.txt_submitted_warning), Toast.LENGTH_SHORT).show()
            }

            // The post is captured now, so the alarm names this post even if the list changes
            // before the transaction finishes.
            val tsDoc = firestore?.collection("drawingdiaries")?.document(contentDTOs[position].docId!!)
            val post = contentDTOs[position]
            firestore?.runTransaction(WarningTransactionFunction(this, tsDoc, position))?.addOnSuccessListener { isNewReport ->
                // 신고하면 개발자에게 알람 전송, once the report is saved
                currentUserUserId?.let { if (isNewReport) warningAlarm(developerUid, it, post.docId!!) }
            }
        }

        fun onLoadCommentActivity(position: Int, destinationUid: String?){
            val intent = Intent(activity, CommentActivity::class.java).apply {
                putExtra("destinationUid", destinationUid)
                putExtra("destinationUserId", mapUserId[destinationUid])
                putExtra("docId", contentDTOs[position].docId)
                putExtra("currentUserUserId", currentUserUserId)
            }

            startActivityForResult(intent, REQUEST_COMMENT)
        }

        /**
         * Toggles the favorite inside a transaction. When it returns true, the post's author gets
         * an alarm with the signed-in name.
         */
        fun favoriteEvent(position: Int, viewHolder: View){
            var tsDoc = firestore?.collection("drawingdiaries")?.document(contentDTOs.get(position).docId!!)

            // Captured before the async call so the alarm uses this post's uid and docId.
            val post = contentDTOs[position]
            firestore?.runTransaction(FavoriteTransaction(this,tsDoc!!,position))
                ?.addOnSuccessListener { liked -> currentUserUserId?.let { if (liked) favoriteAlarm(post.uid!!, it, post.docId!!) } }
        }

        /**
         * Blocks the caller until WarningAlarm's suspending send has returned.
         */
        fun warningAlarm(destinationUid: String, userId: String, docId: String){
            runBlocking { WarningAlarm(this@UserFragmentRecyclerViewAdapter,destinationUid,docId,userId)() }
        }

        /**
         * Sends the like alarm through UserFavoriteAlarm without blocking the caller.
         */
        fun favoriteAlarm(destinationUid: String, userId: String, docId: String) {
            UserFavoriteAlarm(this,destinationUid,docId,userId).send()
        }

        /**
         * Edit dialog prefilled with the post's text. The edit box is fixed at 250 pixels high,
         * and OK passes the box and the post to ContentEditOkListener.
         */
        fun showAlertToEditContent(contentDTO: ContentDTO){
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle("수정")
            val dialogView = layoutInflater.inflate(R.layout.dialog_edit_content, null)
            val categoryEditText = dialogView.findViewById<EditText>(R.id.categoryEditText)
            categoryEditText.setText(contentDTO.explain)
            categoryEditText.layoutParams.height = 250
            builder.setView(dialogView)
            builder.setPositiveButton(android.R.string.ok, ContentEditOkListener(this, categoryEditText, contentDTO))
            builder.setNegativeButton(android.R.string.cancel, CancelDialogClickListener)
            builder.show()
        }

    }

    /**
     * Follow or unfollow for the visitor view. It reads both uids fresh at tap time and does
     * nothing if either is null or empty.
     */
    internal class FollowClickListener(val userFragment: UserFragment): View.OnClickListener {

        override fun onClick(v: View) {
            val currentUserUid = userFragment.auth?.currentUser?.uid
            val destinationUid = userFragment.arguments?.getString("destinationUid")

            if(currentUserUid.isNullOrEmpty() || destinationUid.isNullOrEmpty())
                return

            // Disabled until the follower snapshot in getFollower, which fires after the
            // transaction changes the document, enables it again.
            userFragment.fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.isEnabled = false

            val tsDocFollowing =
                userFragment.firestore
                    ?.collection("users")
                    ?.document(currentUserUid)

            // The transaction runs against the signed-in user's users document.
            // FollowTransactionSuccessListener receives the target uid.
            userFragment.firestore
                ?.runTransaction(
                    FollowTransactionFunction(
                        tsDocFollowing,
                        currentUserUid,
                        destinationUid
                    )
                )
                ?.addOnSuccessListener(FollowTransactionSuccessListener(userFragment, destinationUid))
        }
    }

    /**
     * Block or unblock for the visitor view. The fragment's followDTO goes to the transaction, and
     * the button stays disabled until the success listener runs.
     */
    internal class BlockingClickListener(val userFragment: UserFragment): View.OnClickListener {

        override fun onClick(v: View) {
            val currentUserUid = userFragment.auth?.currentUser?.uid
            val destinationUid = userFragment.arguments?.getString("destinationUid")

            if(currentUserUid.isNullOrEmpty() || destinationUid.isNullOrEmpty())
                return

            userFragment.fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.isEnabled = false

            userFragment.firestore?.runTransaction(
                BlockingTransactionFunction(
                    userFragment.auth?.currentUser?.uid,
                    destinationUid,
                    userFragment.followDTO
                )
            )?.addOnSuccessListener(BlockingTransactionSuccessListener(userFragment))
        }
    }

    /**
     * Has the same body as checkUserIdIntroduce: it loads the viewed user's name and introduction,
     * or creates them for one's own missing document.
     */
    fun checkChat(){

        firestore!!
            .collection("userId")
            ?.document(destinationUid!!)
            ?.get()
            ?.addOnCompleteListener(OnCompleteListener<DocumentSnapshot> {
                if (it.isSuccessful) {
                    userIdDTO = it.result!!.toObject(UserIdDTO::class.java)
                    var strIntroduce: String?
                    if(userIdDTO == null && destinationUid == currentUserUid){
                        // When one's own userId document does not exist yet, it is created from
                        // the part of the signed-in user's email before "@". For example, a user
                        // whose address starts "name@" gets "name". It also gets a default
                        // introduction. Another user without one shows no name.
                        destinationUserUserId =
                            FirebaseAuth.getInstance().currentUser!!.email!!.split("@")[0]

                        var newUserIdDTO = UserIdDTO()
                        newUserIdDTO.userId = destinationUserUserId
                        if (activity != null) {
                            val mainActivity = activity as MainActivity
                            newUserIdDTO.versionCode = mainActivity.versionCode
                        }
                        newUserIdDTO.timestampforaccess = System.currentTimeMillis()
                        newUserIdDTO.introduce = "저는 ${destinationUserUserId} 입니다."
                        firestore!!
                            .collection("userId")
                            .document(destinationUid!!)
                            .set(newUserIdDTO)

                        strIntroduce = "자기소개"
                    } else{
                        destinationUserUserId = userIdDTO?.userId ?: ""
                        strIntroduce = userIdDTO?.introduce
                    }

                    fragmentView!!.findViewById<TextView>(R.id.account_tv_userId).text = destinationUserUserId
                    if(strIntroduce.isNullOrEmpty()){
                        strIntroduce = "저는 ${destinationUserUserId} 입니다."
                    }
                    fragmentView!!.findViewById<TextView>(R.id.account_tv_introduce).text = strIntroduce

                }
            })
    }

    /**
     * Loads userId/<destinationUid> into the name and introduction views. A failed read leaves
     * both views unchanged.
     */
    fun checkUserIdIntroduce(){

        firestore!!
            .collection("userId")
            ?.document(destinationUid!!)
            ?.get()
            ?.addOnCompleteListener(OnCompleteListener<DocumentSnapshot> {
                if (it.isSuccessful) {
                    // toObject returns null when the document does not exist.
                    userIdDTO = it.result!!.toObject(UserIdDTO::class.java)
                    var strIntroduce: String?
                    if(userIdDTO == null && destinationUid == currentUserUid){
                        // When one's own userId document does not exist yet, it is created from
                        // the part of the signed-in user's email before "@". It also gets a
                        // default introduction. Another user without one shows no name.
                        destinationUserUserId =
                            FirebaseAuth.getInstance().currentUser!!.email!!.split("@")[0]

                        // The new document stores the derived name, MainActivity's versionCode
                        // when attached, the current time and a default introduction.
                        var newUserIdDTO = UserIdDTO()
                        newUserIdDTO.userId = destinationUserUserId
                        if (activity != null) {
                            val mainActivity = activity as MainActivity
                            newUserIdDTO.versionCode = mainActivity.versionCode
                        }
                        newUserIdDTO.timestampforaccess = System.currentTimeMillis()
                        newUserIdDTO.introduce = "저는 ${destinationUserUserId} 입니다."
                        firestore!!
                            .collection("userId")
                            .document(destinationUid!!)
                            .set(newUserIdDTO)

                        // On this first load, the view shows 자기소개 while the stored introduction is
                        // the default sentence.
                        strIntroduce = "자기소개"
                    } else{
                        // A missing document for another user gives an empty name. The
                        // introduction then falls back to the default sentence with an empty name.
                        destinationUserUserId = userIdDTO?.userId ?: ""
                        strIntroduce = userIdDTO?.introduce
                    }

                    fragmentView!!.findViewById<TextView>(R.id.account_tv_userId).text = destinationUserUserId
                    // An empty stored introduction is replaced by the default sentence built from
                    // the name.
                    if(strIntroduce.isNullOrEmpty()){
                        strIntroduce = "저는 ${destinationUserUserId} 입니다."
                    }
                    fragmentView!!.findViewById<TextView>(R.id.account_tv_introduce).text = strIntroduce

                }
            })
    }

    /**
     * Dialog prefilled with the current introduction text. OK hands the edit box to
     * IntroduceSaveClickListener.
     */
    private fun showAlertToEditIntroduce(strIntroduce: String?) {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("소개 변경")
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_userintroduce, null)
        val categoryEditText = dialogView.findViewById<EditText>(R.id.categoryEditText)
        categoryEditText.setText(strIntroduce)
        builder.setView(dialogView)
        builder.setPositiveButton(android.R.string.ok, IntroduceSaveClickListener(this, categoryEditText))
        builder.setNegativeButton(android.R.string.cancel, IntroduceDialogCancelListener)
        builder.show()
    }

    /**
     * Name dialog that starts empty and passes typing through UserIdInputFilter. OK hands the box
     * to UserIdSaveClickListener.
     */
    fun showAlertToEditUserId(){
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("이름 변경")
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_userid, null)
        val categoryEditText = dialogView.findViewById<EditText>(R.id.categoryEditText)
        categoryEditText.filters = arrayOf<InputFilter>(UserIdInputFilter())
        builder.setView(dialogView)
        builder.setPositiveButton(android.R.string.ok, UserIdSaveClickListener(this, categoryEditText))
        builder.setNegativeButton(android.R.string.cancel, UserIdDialogCancelListener)
        builder.show()
    }

    /**
     * Marks the box with the validation message and also toasts it. Nothing happens when no
     * activity is attached.
     */
    fun onAlertError(categoryEditText: EditText){
        if (activity != null) {
            categoryEditText.error =
                activity!!.getString(R.string.validation_userId_false)
            Toast.makeText(
                activity as Context,
                activity!!.getString(R.string.validation_userId_false),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Live listener on profileImages/<destinationUid>. It runs again on every change, so a new
     * upload appears without a reload.
     */
    fun getProfileImage(){
        imageprofileListenerRegistration = firestore?.collection("profileImages")?.document(destinationUid!!)
            ?.addSnapshotListener(EventListener { value, error ->

                if(value == null || value.data == null) {
                    // No document or no data shows the default account icon.
                    fragmentView!!.findViewById<ImageView>(R.id.account_iv_profile).setImageResource(
                        R.drawable.ic_account_circle_black_24dp)
                    return@EventListener
                }

                var map = value.data!!
                // The URL is read from the "image" field and loaded as a circle.
                var url = map["image"]

                mGlideRequestManager!!
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().circleCrop())
                    .into(fragmentView!!.findViewById<ImageView>(R.id.account_iv_profile))
            })
    }

    /**
     * Toggles whether destinationUid is blocked in followDTO and keeps blockingCount in step. For
     * example, count 2 without the uid becomes 3 with the uid added, while count 3 with it becomes
     * 2 and removes it.
     */
    fun requestBlock(){

        fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.isEnabled = false

        // Without a users document yet, a new one starts with this single blocking.
        if(followDTO == null) {
            followDTO = FollowDTO()
            followDTO?.blockingCount = 1
            followDTO?.blockings?.set(destinationUid!!, true)
        } else if (followDTO?.blockings?.containsKey(destinationUid)!!) {
            followDTO?.blockingCount = followDTO?.blockingCount!! - 1
            followDTO?.blockings?.remove(destinationUid)
        } else {
            followDTO?.blockingCount = followDTO?.blockingCount!! + 1
            followDTO?.blockings?.set(destinationUid!!, true)
        }

        // set overwrites the whole users document with followDTO. On success the button is enabled
        // again and labelled by the new membership.
        FirebaseFirestore.getInstance().collection("users")?.document(currentUserUid!!)
            ?.set(followDTO!!)?.addOnSuccessListener {
                fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.isEnabled = true
                if (followDTO?.blockings?.containsKey(destinationUid)!!) {
                    fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setText(R.string.txt_unblocking)
                } else {
                    fragmentView?.findViewById<Button>(R.id.account_btn_blocking)?.setText(R.string.txt_blocking)
                }
        }

    }

    /**
     * Live listener on users/<destinationUid>. It refreshes both counts, enables the follow
     * button, and sets its label from whether the signed-in uid is a follower.
     */
    fun getFollower(){
        followListenerRegistration = firestore?.collection("users")?.document(destinationUid!!)
            ?.addSnapshotListener(EventListener { value, error ->

                var destinationFollowDTO = value?.toObject(FollowDTO::class.java)

                // No document leaves the counts, the button state and its label unchanged.
                if (destinationFollowDTO == null) {
                    return@EventListener
                }

                fragmentView!!.findViewById<TextView>(R.id.account_tv_following_count).text =
                    destinationFollowDTO.followingCount.toString()
                fragmentView?.findViewById<TextView>(R.id.account_tv_follower_count)?.text =
                    destinationFollowDTO.followerCount.toString()

                fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.isEnabled = true

                // The else-if leaves one's own profile alone, so its sign-out label is not
                // overwritten.
                if (destinationFollowDTO?.followers?.containsKey(currentUserUid)!!) {
                    isFollowing = true
                    //팔로우 중인 상태
                    fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.text =
                        "팔로우 취소"
                    if (activity != null) {
                        fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)
                            ?.text = getString(
                            R.string.follow_cancel
                        )
                    }
                } else if (destinationUid != currentUserUid) {
                    isFollowing = false
                    //팔로우 중이 아닌 상태
                    fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)?.text =
                        "팔로우"
                    if (activity != null) {
                        fragmentView?.findViewById<Button>(R.id.account_btn_follow_signout)
                            ?.text = getString(
                            R.string.follow
                        )
                    }
                }
            })
    }

    /**
     * Both snapshot listeners are removed here; onResume registers them again.
     */
    override fun onStop() {
        super.onStop()

        followListenerRegistration?.remove()
        // onResume checks for null, so clearing the field after remove is what makes it register
        // again.
        followListenerRegistration = null


        imageprofileListenerRegistration?.remove()
        imageprofileListenerRegistration = null
    }
}
