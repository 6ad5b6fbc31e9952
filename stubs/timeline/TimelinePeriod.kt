// Stand-in for a timeline's period holder, the tracker's scratch period.
package timeline

class TimelinePeriod
