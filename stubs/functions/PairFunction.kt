// Stand-in for a two-argument function; here it tells whether two values are equivalent.
package functions

fun interface PairFunction { fun invoke(first: Any?, second: Any?): Boolean }
