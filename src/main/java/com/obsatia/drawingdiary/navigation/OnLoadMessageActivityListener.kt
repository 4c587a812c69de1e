/*
 * Scans the chat documents from a query result for a room whose users map includes the destination
 * user, or else creates one. A found room gets its timestamp, and the current user's entry in the
 * users map, set to currentTimeMillis. It is then written back to chat/docId, and
 * OpenMessageListener follows that write. A new room lists both users and takes its docId from a
 * fresh auto-id reference; ReloadListener runs after a successful write.
 */
package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.obsatia.drawingdiary.model.MessageDTO

class OnLoadMessageActivityListener(private val fragment: UserFragment, private val currentTimeMillis: Long) :
    OnCompleteListener<QuerySnapshot> {
    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            var roomExists = false
            var messageDTO: MessageDTO
            var docId: String?
            for (snapshot in task.result!!.documents) {
                messageDTO = snapshot.toObject(MessageDTO::class.java)!!
                // Only the map keys are compared. The first room that holds the destination uid
                // wins, and both loops stop.
                for (userUid in messageDTO.users.keys) {
                    if (userUid == fragment.destinationUid) {
                        roomExists = true
                        //기존의 chatId를 쓴다.
                        messageDTO.timestamp = currentTimeMillis
                        messageDTO.users[fragment.currentUserUid!!] = currentTimeMillis
                        docId = messageDTO.docId
                        FirebaseFirestore.getInstance().collection("chat")?.document(
                            docId!!
                        )?.set(messageDTO)
                            ?.addOnCompleteListener(OpenMessageListener(fragment, docId))
                        break
                    }
                }
                if (roomExists) {
                    break
                }
            }
            if (!roomExists) {
                // Example: with currentTimeMillis 1000, the new room has timestamp 1000 and users
                // {current uid: 1000, destination uid: 1000}.
                messageDTO = MessageDTO()
                messageDTO.timestamp = currentTimeMillis
                messageDTO.creatorUid = fragment.currentUserUid
                messageDTO.users[fragment.currentUserUid!!] = currentTimeMillis
                messageDTO.users[fragment.destinationUid!!] = currentTimeMillis
                val reference = fragment.firestore?.collection("chat")?.document()!!
                messageDTO.docId = reference.id
                reference.set(messageDTO).addOnSuccessListener(
                    ReloadListener(fragment)
                )
            }
        }
    }
}
