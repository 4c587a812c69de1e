/*
 * Bottom sheet with camera and album buttons. Each button passes the matching constant from
 * PostDrawingFragment to that fragment's onLoadInputType and then closes the sheet.
 */
package com.obsatia.drawingdiary.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.navigation.PostDrawingFragment

// 그림 추가 방법(카메라 / 앨범)을 고르는 바텀시트
class BSDPhoto(private val postDrawingFragment: PostDrawingFragment) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.layout_bsd_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_bsd_camera).setOnClickListener {
            // onLoadInputType is called before dismiss, so the choice is acted on while the sheet
            // is still attached.
            postDrawingFragment.onLoadInputType(postDrawingFragment.POST_IMAGE_FROM_CAMERA)
            dismiss()
        }
        view.findViewById<Button>(R.id.btn_bsd_album).setOnClickListener {
            postDrawingFragment.onLoadInputType(postDrawingFragment.POST_PICK_IMAGE_FROM_ALBUM)
            dismiss()
        }
    }
}
