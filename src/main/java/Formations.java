// Formation layouts: for each formation, the role code of the 11 starting slots.
final class Formations {

  // Role codes: 0 = goalkeeper; 1..5 defenders, 6..10 midfielders, 11..15 forwards.
  // Within a line, (code - 1) % 5 is the column, 0 = left wing .. 4 = right wing.
  // Slot 0 is always the goalkeeper; the slot order is GK, defence, midfield, attack.
  public static byte[][] layouts = {
    {0, 1, 2, 4, 5, 6, 7, 9, 10, 12, 14},   // 0: 4-4-2
    {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15},   // 1: 4-3-3
    {0, 2, 3, 4, 6, 7, 8, 9, 10, 12, 14},   // 2: 3-5-2
    {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 13},    // 3: 4-5-1
  };

  public static int positionGroup(int code) {
  // Position group of a role code: 0 goalkeeper, 1 defender, 2 midfielder, 3 forward
    return code <= 0 ? 0 : code > 15 ? 3 : (code + 4) / 5;
  }
}
