/*
 * Orders user statistics rows by total games played, most games first, by comparing the second
 * argument's count with the first.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

public class GameStatValueComparator implements Comparator<UserStatisticsListItem> {

	public GameStatValueComparator( ) {
	} 
	
	@Override
	public int compare(UserStatisticsListItem user1, UserStatisticsListItem user2) {

        Integer lhv = user1.getTotalNofGames();
        Integer rhv = user2.getTotalNofGames();

        return rhv.compareTo(lhv);
	} 
}
