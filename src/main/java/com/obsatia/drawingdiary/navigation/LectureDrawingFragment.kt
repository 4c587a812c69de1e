/*
 * Shows a swipeable set of lecture cards, one page per name in listLectures, through
 * LectureDrawingPagerAdapter. When its view is created, it also copies the Firestore, auth and uid
 * references from the host activity.
 */
package com.obsatia.drawingdiary.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

class LectureDrawingFragment : Fragment() {
    var auth : FirebaseAuth? = null
    var firestore : FirebaseFirestore? = null
    var uid : String? = null
    var user : FirebaseUser? = null
    /**
     * List order is page order, and each entry also picks a drawable and the lecture type sent
     * when the card is tapped.
     */
    val listLectures = arrayListOf(
        "ear",
        "eye",
        "eyebrow",
        "face",
        "hair",
        "lip",
        "nose"
    )
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lecture_drawing, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These casts require the host to be MainActivity; any other host throws
        // ClassCastException.
        firestore = (activity as MainActivity).firestore
        auth = (activity as MainActivity).auth
        uid = (activity as MainActivity).uid

        val adapter = LectureDrawingPagerAdapter(listLectures)
        requireView().findViewById<ViewPager>(R.id.mViewPager).adapter = adapter
    }
}
