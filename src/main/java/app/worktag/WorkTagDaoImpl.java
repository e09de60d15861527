/*
 * Reads and writes WorkTag rows, each of which pairs a tag with a work spec id. insert writes one
 * pair with INSERT OR IGNORE, so a row that hits a constraint is skipped without an error.
 * getTagsForWorkSpec returns the distinct tags stored for one id. Null values in either field take
 * a separate binding branch.
 */
package app.worktag;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class WorkTagDaoImpl implements WorkTagDao {
  private final androidx.room.i_2 database;

  private final androidx.room.b_2 insertionAdapter;

  public WorkTagDaoImpl(final androidx.room.i_2 database) {
    this.database = database;
    this.insertionAdapter = new androidx.room.b_2(database) {
      // Parameter 1 is the tag and 2 is work_spec_id, matching the column order in the INSERT
      // text.
      public void bind(final p0.h_2 statement, final WorkTag workTag) {
        if (workTag.tag == null) {
          statement.z(1);
        } else {
          statement.f(1, workTag.tag);
        }
        if (workTag.workSpecId == null) {
          statement.z(2);
        } else {
          statement.f(2, workTag.workSpecId);
        }
      }

      @Override
      public String d() {
        return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
      }

      @Override
      public void g(final p0.h_2 statement, final Object entity) {
        bind(statement, (WorkTag) entity);
      }
    };
  }

  @Override
  public void insert(final WorkTag workTag) {
    // The calls on the database run in a fixed order around the insert, and the last one sits in
    // finally so it runs even when the insert throws.
    this.database.b();
    this.database.c();
    try {
      this.insertionAdapter.h(workTag);
      this.database.r();
    } finally {
      this.database.g();
    }
  }

  @Override
  public List<String> getTagsForWorkSpec(final String id) {
    // The 1 is the number of ? placeholders in the query.
    final androidx.room.l_2 statement = androidx.room.l_2.g("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
    if (id == null) {
      statement.z(1);
    } else {
      statement.f(1, id);
    }
    this.database.b();
    final Cursor cursor = n0.c_2.b(this.database, statement, false, null);
    try {
      // The list is sized to the row count; DISTINCT lists each tag once, and no match gives an
      // empty list.
      final List<String> list = new ArrayList<String>(cursor.getCount());
      while (cursor.moveToNext()) {
        list.add(cursor.getString(0));
      }
      return list;
    } finally {
      // The cursor and the statement are both released in finally, even when reading a row throws.
      cursor.close();
      statement.release();
    }
  }
}
