/*
 * Orders high-score records by the integer before each record's first comma, so that higher scores
 * come first in an enumeration.
 */
package lines;

import javax.microedition.rms.RecordComparator;

/**
 * スコアレコードの比較をするクラス
 */
final class HiScoreComparator implements RecordComparator
{
    /**
     * Each record must hold a comma with a decimal integer before it, or substring or parseInt
     * throws. For example, "120,a" against "80,b" gives 120 > 80, which returns PRECEDES.
     */
    public int compare(byte[] rec1, byte[] rec2)
    {
        String sData1 = new String(rec1);
        int pos = sData1.indexOf(",");
        int sc1 = Integer.parseInt(sData1.substring(0, pos));
        
        String sData2 = new String(rec2);
        pos = sData2.indexOf(",");
        int sc2 = Integer.parseInt(sData2.substring(0, pos));
        
        if(sc1 == sc2)
        {
            return RecordComparator.EQUIVALENT;
        } else
        {
            if(sc1 > sc2)
            {
                return RecordComparator.PRECEDES;
            } else
            {
                return RecordComparator.FOLLOWS;
            }
        }
    }
}
