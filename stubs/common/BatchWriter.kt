// Stand-in for Firestore's WriteBatch: writes collected, then committed as one batch.
package common

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import mutation.WriteOp

@Suppress("UNCHECKED_CAST")
class BatchWriter {
  @JvmField var mutations: Any? = null
  @JvmField var committed = false
  @JvmField var firestore: Any? = null

  fun verifyNotCommitted() = check(!committed) { "A write batch can no longer be used after commit() has been called." }

  fun set(ref: DocumentReference, data: Map<*, *>, options: SetOptions) {
    (firestore as FirebaseFirestore).validateReference(ref)
    verifyNotCommitted()
    (mutations as ArrayList<Any?>).add(ref.setOp(data, options))
  }

  /** Writes all the batch's mutations or none of them. */
  fun commit(): Task<Void?> {
    verifyNotCommitted()
    committed = true
    // Unlike Firestore, this stub sends even an empty batch.
    return (firestore as FirebaseFirestore).client().write(mutations as List<WriteOp>)
  }
}
