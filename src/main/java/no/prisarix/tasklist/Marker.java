package no.prisarix.tasklist;

/**
* Markørgrensesnitt.
*/
public interface Marker {

}
