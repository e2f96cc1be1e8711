/*
 * A dialog that exports the 6C records and the 6B entries into one .xls file through the jxl
 * library. setRecords and setTagList must be called before the save button is pressed, because
 * save reads both lists without checks. showDialog wires the buttons and shows the dialog. save
 * writes a header row from a string array and then one numbered row per item, to a file named
 * after the trimmed text in the name field.
 */
package com.daltavel.uhf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.state.DeviceState;
import app.state.LinkState;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import otl.uhf.R;

/**
 * Asks for a file name and saves the 6C inventory records and the 6B tags as NAME.xls on external
 * storage, one sheet each, with the columns of their lists.
 */
public class ExcelSaveDialog extends Dialog {
	private List<DeviceState.Record> records;
	private List<LinkState.Entry> tagList;

	public ExcelSaveDialog(Context context, int layout) {
		super(context);
		setContentView(layout);
		setTitle(R.string.main_save_excel);
	}

	public void setRecords(List<DeviceState.Record> records) {
		this.records = records;
	}

	public void setTagList(List<LinkState.Entry> tagList) {
		this.tagList = tagList;
	}

	public void showDialog() {
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.file_name_text)).getText().toString().trim();
				// An empty or all-space name shows a message and keeps the dialog open.
				if (name.length() == 0) {
					Toast.makeText(getContext(), R.string.main_file_name_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// An existing file with the same name is written over.
				File file = new File(Environment.getExternalStorageDirectory(), name + ".xls");
				try {
					save(file);
					Toast.makeText(getContext(), getContext().getString(R.string.main_saved_to, file.getPath()), Toast.LENGTH_SHORT).show();
					dismiss();
				} catch (Exception e) {
					// On failure the dialog stays open with the error text shown, so the user can
					// change the name and try again.
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		show();
	}

	private void save(File file) throws Exception {
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = addSheet(book, "6C", R.array.main_excel_6c_columns);
		for (int i = 0; i < records.size(); i++) {
			DeviceState.Record r = records.get(i);
			// The RSSI stored as text is turned into dBm by subtracting 129: a stored 60 gives
			// "-69dBm"; a value that is not a number makes parseInt throw and stops the export.
			addRow(sheet, i + 1, r.epc, r.pc, String.valueOf(r.times), (Integer.parseInt(r.rssi) - 129) + "dBm", r.frequency);
		}
		sheet = addSheet(book, "6B", R.array.main_excel_6b_columns);
		for (int i = 0; i < tagList.size(); i++) {
			LinkState.Entry e = tagList.get(i);
			// The antenna byte is shown unsigned, so 0xFF is written as 255 and not as -1.
			addRow(sheet, i + 1, e.uid, String.valueOf(e.antenna & 0xFF), String.valueOf(e.times));
		}
		// Nothing reaches the file until write, and close must follow it.
		book.write();
		book.close();
	}

	private WritableSheet addSheet(WritableWorkbook book, String name, int columns) throws Exception {
		// Each new sheet gets the next index, so 6C is the first sheet and 6B the second.
		WritableSheet sheet = book.createSheet(name, book.getNumberOfSheets());
		String[] titles = getContext().getResources().getStringArray(columns);
		for (int i = 0; i < titles.length; i++)
			sheet.addCell(new Label(i, 0, titles[i]));
		return sheet;
	}

	private void addRow(WritableSheet sheet, int row, String... cells) throws Exception {
		// Column 0 holds the row number and the cells start at column 1, so item i is written on
		// row i + 1, under the header row 0.
		sheet.addCell(new Label(0, row, String.valueOf(row)));
		for (int i = 0; i < cells.length; i++)
			sheet.addCell(new Label(i + 1, row, cells[i]));
	}
}
