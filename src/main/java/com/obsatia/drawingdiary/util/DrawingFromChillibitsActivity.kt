/*
 * The activity loads a base picture into imgv_drawing_base. On save, it renders the whole
 * layout_drawing_canvas view tree into one bitmap, so strokes held by any DrawingCanvasView inside
 * that layout land in the same image. The PNG goes back to the caller as a file Uri string.
 * DrawingCanvasView keeps one Path for all strokes and redraws it after every handled touch.
 */
package com.obsatia.drawingdiary.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.obsatia.drawingdiary.R

import java.io.File
import java.io.FileOutputStream

// 다른 사용자의 그림(imgUrl) 위에 손가락으로 색칠하고, 결과를 PNG로 저장해 "DrawingPath"로 돌려준다.
class DrawingFromChillibitsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing_from_chillibits)

        onLoadImage()

        findViewById<Button>(R.id.btn_save_drawing).setOnClickListener {
            onSaveDrawing()
        }
    }

    private fun onLoadImage() {
        // Without an "imgUrl" extra, the base image stays empty, and drawing and saving still
        // work.
        val imgUrl = intent.getStringExtra("imgUrl") ?: return
        val imageView = findViewById<ImageView>(R.id.imgv_drawing_base)
        val uri = Uri.parse(imgUrl)
        // A file: Uri is decoded straight from its path on the main thread; any other scheme is
        // handed to Glide.
        if (uri.scheme == "file") {
            imageView.setImageBitmap(BitmapFactory.decodeFile(uri.path))
        } else {
            Glide.with(this).load(imgUrl).into(imageView)
        }
    }

    // 밑그림과 색칠한 선을 함께 한 장의 PNG로 저장한다.
    private fun onSaveDrawing() {
        val layout = findViewById<View>(R.id.layout_drawing_canvas)
        // max(…, 1) keeps createBitmap from throwing when the layout has not been measured yet and
        // reports 0.
        val bitmap = Bitmap.createBitmap(
            Math.max(layout.width, 1),
            Math.max(layout.height, 1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The white fill goes first, so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE)
        // draw paints the layout and all its children, the base image and the strokes together.
        layout.draw(canvas)

        // The name is fixed, so each save overwrites the previous file in cacheDir.
        val file = File(cacheDir, "Drawing_From_Chillibits_" + ".png")
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        val intent = Intent()
        intent.putExtra("DrawingPath", Uri.fromFile(file).toString())
        // The caller reads RESULT_OK with the Uri string under "DrawingPath"; leaving with back
        // gives RESULT_CANCELED and no path.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}

// 손가락으로 그린 선을 그리는 캔버스
class DrawingCanvasView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * One Path holds every stroke, so earlier lines stay when a new one starts; nothing here
     * clears it.
     */
    private val path = Path()
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events of
        // the same gesture.
        when (event.action) {
            // moveTo starts a new subpath at the finger without a joining line, and lineTo extends
            // it with each move.
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {}
            else -> return false
        }
        // invalidate schedules onDraw, which draws the whole path again.
        invalidate()
        return true
    }
}
