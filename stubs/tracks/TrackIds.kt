// Stand-in for the track id generator handed to section readers.
package tracks

class TrackIds
