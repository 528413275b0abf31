/*
 * Checks DataService listing, counting and notes on rows inserted with DataTestSupport. The
 * listing test mixes weight rows, a type 1 row and a demo row, and checks order, date bounds, the
 * type filter and the demo flag. The note test replaces a record's note by a delete followed by an
 * insert. tearDown resets the database and singletons after each test.
 */
package com.cyrobex.tdlink.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.vo.MedicalRecordVO;
import com.cyrobex.tdlink.ws.vo.WeightRecordVO;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final PCLinkLibraryEnum.MeasurementType WEIGHT = PCLinkLibraryEnum.MeasurementType.BodyWeight;

	@After
	public void tearDown() throws Exception {
		DataTestSupport.resetSingletons();
	}

	@Test
	public void listsWeightRecordsNewestFirstByTypeDatesAndDemoFlag() {
		SQLiteDatabase db = DataTestSupport.openDb();
		long now = System.currentTimeMillis();
		int old = DataTestSupport.insert(db, 8, now - 10 * DAY, 71, 1, false, 1);
		int recent = DataTestSupport.insert(db, 8, now - DAY, 72, 0, false, 1);
		DataTestSupport.insert(db, 1, now - DAY, 100, 0, false, 1);
		DataTestSupport.insert(db, 8, now - DAY, 80, 0, true, 0);
		// Rows get _id 1 to 5 in insert order: old 1, recent 2, the type 1 row 3, demo 4, last 5.
		int last = DataTestSupport.insert(db, 8, now - 20 * DAY, 73, 0, false, 1);
		DataService service = DataService.newInstance(db, false);

		List<MedicalRecordVO> weights = service.findMedicalRecordByMeasureType(WEIGHT, false);
		assertEquals(3, weights.size());
		// Without dates the list runs by _id descending (5, 2, 1), so the oldest measurement,
		// inserted last, comes first.
		assertEquals(last, weights.get(0).getMedicalRecordId());
		assertEquals(recent, weights.get(1).getMedicalRecordId());
		assertEquals(old, weights.get(2).getMedicalRecordId());
		assertEquals(72, ((WeightRecordVO) weights.get(1)).getWeight(), 0);
		assertEquals(true, weights.get(2).isUploadState());
		assertEquals(false, weights.get(1).isUploadState());

		List<MedicalRecordVO> inRange = service.findMedicalRecordByMeasureType(WEIGHT, new Date(now - 10 * DAY),
				new Date(now - DAY), false);
		// Both bounds are inclusive: old sits exactly on the lower bound and recent exactly on the
		// upper.
		assertEquals(2, inRange.size());
		assertEquals(recent, inRange.get(0).getMedicalRecordId());
		// A null end leaves the range open after its start; last, twenty days back, falls before
		// the start.
		assertEquals(2, service.findMedicalRecordCountByMeasureType(WEIGHT, new Date(now - 10 * DAY), null, false));

		// A null type takes every non-demo row (_id 5, 3, 2, 1), so index 1 is the type 1 row.
		List<MedicalRecordVO> all = service.findMedicalRecordByMeasureType(null, false);
		assertEquals(4, all.size());
		assertNull(all.get(1)); // type 1 has no VO
		List<MedicalRecordVO> demo = service.findMedicalRecordByMeasureType(WEIGHT, true);
		assertEquals(1, demo.size());
		assertEquals(80, ((WeightRecordVO) demo.get(0)).getWeight(), 0);
	}

	@Test
	public void replacesTheNoteOfARecord() {
		SQLiteDatabase db = DataTestSupport.openDb();
		int id = DataTestSupport.insert(db, 8, System.currentTimeMillis(), 70, 0, false, 1);
		DataService service = DataService.newInstance(db, false);
		service.insertNote(id, TDLinkEnum.NoteCategory.Diet, "first", false);

		// HomeFragmentBase: a record that has a note gets it replaced
		assertEquals(1, service.findMedicalRecordNoteCount(id, false));
		// Delete then insert leaves one note. The demo-flag count of 0 below shows the note is not
		// listed under demo.
		service.deleteMedicalRecordNotes(id);
		service.insertNote(id, TDLinkEnum.NoteCategory.Other, "second", false);

		assertEquals(1, service.findMedicalRecordNoteCount(id, false));
		assertEquals(0, service.findMedicalRecordNoteCount(id, true));
		assertEquals("second", service.findMedicalRecordNoteToString(id, false));
		assertEquals(TDLinkEnum.NoteCategory.Other, service.findMedicalRecordNote(id, false).get(0).getNoteCategory());
	}
}
