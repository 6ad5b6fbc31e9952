// Stand-in for Kotlin's shared object reference: one mutable value that closures share.
package kotlin.jvm.internal

class n_2 {
  @JvmField var element: Any? = null
}
