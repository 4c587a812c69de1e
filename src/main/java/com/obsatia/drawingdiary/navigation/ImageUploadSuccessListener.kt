/*
 * Runs after a profile image upload succeeds and fetches the uploaded file's download URL. It
 * writes that URL as the only "image" field of the profileImages document keyed by destinationUid,
 * and this set replaces whatever the document held. The write is not awaited. If the fragment is
 * still attached, it then checks the home tab and shows the drawing list.
 */
package com.obsatia.drawingdiary.navigation

import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.storage.UploadTask
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

internal class ImageUploadSuccessListener(private val fragment: UserFragment, private val imageUri: Uri?):
    OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
        // The reference comes from the upload's metadata, and the download URL is resolved
        // asynchronously.
        val downloadUrlTask = taskSnapshot!!.getMetadata()!!.getReference()!!.downloadUrl
        downloadUrlTask.addOnSuccessListener { downloadUri ->
            val map = HashMap<String, String>()
            val imageUrl: String = downloadUri.toString()
            map["image"] = imageUrl
            fragment.firestore!!.collection("profileImages").document(fragment.destinationUid!!).set(map)

            if (fragment.activity != null) {
                val bottomNavigationView: BottomNavigationView =
                    (fragment.activity as MainActivity).findViewById(R.id.bottom_navigation_view)
                bottomNavigationView.menu.findItem(R.id.action_home).isChecked = true
                (fragment.activity as MainActivity).onLoadDrawingListFragment()
            }
        }
    }


}
