/*
 * Tracks which column a table is sorted by and in which direction, using the int codes declared
 * here, and picks the header icon for each column. A new instance sorts by TIMEOFCALL descending.
 */
package com.evdelix.orderlystats;

public class LogSorter {
   public static final int DESC = 0;
   public static final int ASC = 1;

   public static final int QUEUE = 10;
   public static final int CALLERID = 11;
   public static final int TIMEOFCALL = 12;
   public static final int CALLNUM = 13;
   public static final int ESTWAIT = 14;
   public static final int HOLDTIME = 15;
   public static final int INOUT = 16;
   public static final int AGENT = 17;
   public static final int TALKTIME = 18;
   public static final int HANGUP = 19;
   public static final int CALLTIME = 20;
   public static final int WRAPTIME = 21;
   public static final int NOTECODE = 22;
   public static final int GROUP = 23;
   public static final int WRAPCODE = 24;
   public static final int LOGOUTCODE = 25;
   public static final int SOURCE = 26;

   int direction = DESC;
   int field = TIMEOFCALL;

   public int getDirection() {
      return direction;
   }

   /**
    * Any int is accepted; only ASC and DESC have meaning in the other methods.
    */
   public void setDirection(int dir) {
      direction = dir;
   }

   public int getField() {
      return field;
   }

   public void setField(int f) {
      field = f;
   }

   /**
    * Columns that are not sorted get the neutral icon. The sorted column gets sorterDown when
    * ascending and sorterUp for any other direction value.
    */
   public String getImageString(int testField) {
      String ret = "resources/sorter.png";
      if (testField != field) {
         return ret;
      }

      if (direction == ASC) {
         return "resources/sorterDown.png";
      } else {
         return "resources/sorterUp.png";
      }
   }

   /**
    * Choosing a new column selects it descending, and choosing the current column flips the
    * direction. Starting from TIMEOFCALL descending, changeSort(TIMEOFCALL) gives ascending, then
    * changeSort(AGENT) gives AGENT descending. A direction that is neither code counts as
    * ascending and becomes DESC.
    */
   public void changeSort(int newField) {
      // decide if the direction needs to be reset
      if (field != newField) {
         // change field and reset direction
         field = newField;
         direction = DESC;
      } else {
         // just reverse direction
         if (direction == DESC) {
            direction = ASC;
         } else {
            direction = DESC;
         }
      }
   }

}
