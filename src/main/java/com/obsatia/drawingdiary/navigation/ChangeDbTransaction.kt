/*
 * Reads one content document in a Firestore transaction, fills in a missing sort timestamp or
 * random index, and writes the document back only if either one was filled.
 */
package com.obsatia.drawingdiary.navigation

import android.util.Log

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.obsatia.drawingdiary.model.ContentDTO

import kotlin.random.Random

class ChangeDbTransaction (private val tsDoc : DocumentReference?, private val intCount : Int, private val contentUid : String) : Transaction.Function<Unit>{
    override fun apply(transaction: Transaction) {
        // Throws, which fails the transaction, if tsDoc is null or the document does not exist.
        val contentDTO = transaction.get(tsDoc!!).toObject(ContentDTO::class.java)!!
        var isOldModel = false
        val curTimestamp = contentDTO.timestamp!!

        // Older documents lack these fields; fill them in and write back
        if (contentDTO.timestampforsort == null) {
            contentDTO.timestampforsort = curTimestamp
            isOldModel = true
        }
        if (contentDTO.randIdx == 0) {
            // A value of 0 counts as unset, and the new index falls between 0 and 99999.
            contentDTO.randIdx = Random.nextInt(0, 100000)
            isOldModel = true
        }

        // Documents that already hold both fields are not written back.
        if (isOldModel) {
            Log.d("changeDB is working: ", intCount.toString()+":"+contentUid)
            transaction.set(tsDoc!!, contentDTO)
        }
    }
}
