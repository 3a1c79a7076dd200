/*
 * Holds one transport job of type AUTO: its status, country code, cargo materials and shipment
 * details, and reads and writes them through a SqlConnection. load fills the fields from the
 * MISCMES_JOB row with this id and rebuilds the materials from MISCMES_JOB_MAT, taking display
 * names from MiscMesMaterialsHolder, then hands over to the superclass load. save picks its SQL
 * from the current status: a NEW job with id -1 is inserted and gets its generated id, a NEW job
 * with an id is updated and its materials replaced, and later statuses write only a few columns.
 * CountryCodeHolder caches the country list on its first use and serves lookups by name or code
 * from memory.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesJob;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class MiscMesAutoJob extends MiscMesJob {

	/**
	 * Each constant shows as localized text: toString looks up the key "MiscMes.Auto.Status." plus
	 * the constant name, so WAITING uses "MiscMes.Auto.Status.WAITING". save compares the
	 * constants themselves, so the display text has no effect on which SQL runs.
	 */
	public static enum Status {
		NEW,
		WAITING,
		DENY_SOFT,
		DENY_HARD,
		ALLOW,
		INSIDE,
		CLOSED;
		@Override
		public String toString() {
			return Common.getStr("MiscMes.Auto.Status." + name());
		}
	}

	/**
	 * Built from the current row of a result set, so the caller must already have moved the cursor
	 * with next(). CODE and NAME are read as bytes and turned into strings by Common.bytesToStr,
	 * and toString gives text such as "name (code)".
	 */
	public static class CountryCode {

		int id;

		private String code;
		private String name;

		public CountryCode(ResultSet data) throws SQLException {
			id = data.getInt("ID");
			code = Common.bytesToStr(data.getBytes("CODE"));
			name = Common.bytesToStr(data.getBytes("NAME"));
		}

		public int getId() {
			return id;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name + " (" + code + ")";
		}
	}

	public static class CountryCodeHolder {

		/**
		 * Set on the first call to get() and then reused by every later call.
		 */
		private static CountryCodeHolder instance;

		public static CountryCodeHolder get() {
			// The instance is assigned before the query runs. If the query fails, the error is
			// logged and reported, and this call and all later ones return a holder with whatever
			// rows were read before the failure, possibly none, because the table is not read
			// again.
			if (instance == null) {
				instance = new CountryCodeHolder();
				SqlConnection connection = SqlPool.alloc();
				try {
					/* load countries once from the database and cache them */
					String query = "SELECT * FROM MISCMES_LP_COUNTRY";
					ResultSet result = connection.query(query);

					while (result.next()) {
						instance.countryCodes.add(new CountryCode(result));
					}
				} catch (SQLException ex) {
					Common.logException(ex);
					Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
				} finally {
					// The finally block returns the connection to the pool whether or not the load
					// succeeded.
					SqlPool.release(connection);
					connection = null;
				}
			}
			return instance;
		}

		private ArrayList<CountryCode> countryCodes = new ArrayList<>();

		public ArrayList<CountryCode> getCountryCodes() {
			return countryCodes;
		}

		/**
		 * Scans the cached list in order and returns the first entry whose name matches exactly,
		 * case included, or null when nothing matches. getByCode works the same way on the code.
		 */
		public CountryCode getByName(String name) {
			for (CountryCode c : countryCodes) {
				if (c.getName().equals(name)) {
					return c;
				}
			}
			return null;
		}

		public CountryCode getByCode(String code) {
			for (CountryCode c : countryCodes) {
				if (c.getCode().equals(code)) {
					return c;
				}
			}
			return null;
		}

	}

	public static enum Direction {
		IN,
		OUT,
		UNKNOWN;
	}

	public static enum Category {
		PRODUCTION,
		OTHER,
		NONE;
	}

	private Status status;
	private CountryCode countryCode;

	private Direction direction;
	private Category category;
	private String contractNo;
	private String specification;
	private ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials = new ArrayList<>();
	private String denyComment;
	private String operatorComment;

	private String model;
	private String trailerNo;
	private String deliveryNoteNo;
	private Date shipmentDate;
	private Date arrivalDate;
	private int tareWeight;

	private String companyName;
	private String driverFio;
	private int guestBindingsId; // guest bindings entry this job is assigned to

	/**
	 * Creates a job that is not yet stored: status NEW, direction UNKNOWN, category PRODUCTION,
	 * empty strings, null dates and zero for the numbers. save inserts a row only while id is -1,
	 * and the superclass constructor decides what id starts as.
	 */
	public MiscMesAutoJob(String transportId, CountryCode countryCode) {
		super(MiscMesJob.Type.AUTO, transportId);
		this.countryCode = countryCode;
		this.status = Status.NEW;
		this.direction = Direction.UNKNOWN;
		this.category = Category.PRODUCTION;

		this.contractNo = "";
		this.specification = "";
		this.denyComment = "";
		this.operatorComment = "";
		this.model = "";
		this.trailerNo = "";
		this.deliveryNoteNo = "";
		this.shipmentDate = null;
		this.arrivalDate = null;
		this.tareWeight = 0;
		this.companyName = "";
		this.driverFio = "";
		this.guestBindingsId = 0;
	}

	/* simplified job - no materials are loaded */
	public MiscMesAutoJob(MiscMesAutoJobOverviewData data) {
		// Only status and country code come from the overview data. All other details keep the
		// same defaults as the first constructor until load is called.
		super(data);
		this.countryCode = data.getCountryCode();
		this.status = data.getStatus();

		this.direction = Direction.UNKNOWN;
		this.category = Category.PRODUCTION;

		this.contractNo = "";
		this.specification = "";
		this.denyComment = "";
		this.operatorComment = "";
		this.model = "";
		this.trailerNo = "";
		this.deliveryNoteNo = "";
		this.shipmentDate = null;
		this.arrivalDate = null;
		this.tareWeight = 0;
		this.companyName = "";
		this.driverFio = "";
		this.guestBindingsId = 0;
	}

	@Override
	public void load(SqlConnection connection) throws SQLException {

		// Reads only the first row. If no row matches, the method returns at once: the fields keep
		// their previous values, the materials are not reloaded and super.load is not called.
		String query = "SELECT * FROM MISCMES_JOB WHERE ID = '" + id + "'";
		ResultSet result = connection.query(query);

		/* only get first result */
		if (!result.next()) {
			return;
		}

		/* transform data */
		this.direction = MiscMesAutoJob.Direction.valueOf(result.getString("DIRECTION"));
		this.contractNo = Common.bytesToStr(result.getBytes("CONTRACT_NO"));
		this.specification = Common.bytesToStr(result.getBytes("SPECIFICATION"));
		this.denyComment = Common.bytesToStr(result.getBytes("DENY_COMMENT"));
		this.operatorComment = Common.bytesToStr(result.getBytes("OPERATOR_COMMENT"));
		this.model = Common.bytesToStr(result.getBytes("MODEL"));
		this.trailerNo = Common.bytesToStr(result.getBytes("TRAILER_NO"));
		this.deliveryNoteNo = Common.bytesToStr(result.getBytes("DELIVERY_NOTE_NO"));
		// getTimestamp returns null for a NULL column, so either date can come back null.
		this.shipmentDate = result.getTimestamp("SHIPMENT_DATE");
		this.arrivalDate = result.getTimestamp("ARRIVAL_DATE");
		this.tareWeight = result.getInt("TARE_WEIGHT");
		this.companyName = Common.bytesToStr(result.getBytes("COMPANY_NAME"));
		this.driverFio = Common.bytesToStr(result.getBytes("DRIVER_FIO"));
		// An SQL NULL is read as 0, the same value a new job starts with.
		this.guestBindingsId = result.getInt("GUESTBINDINGS_ID");

		query = "SELECT * FROM MISCMES_JOB_MAT WHERE JOB_ID = '" + id + "' ORDER BY ID";
		result = connection.query(query);

		// Clearing the list first means a second load replaces the materials instead of adding the
		// same rows again.
		materials.clear();
		while (result.next()) {

			String code = Common.bytesToStr(result.getBytes("CODE"));
			int weight = result.getInt("WEIGHT");
			int pieces = result.getInt("PIECES");

			/* look up the material name; fall back to the code if unknown */
			int i;
			// The counter is declared outside the loop on purpose. When no material has a matching
			// code the loop runs to the end and i equals the list size, which the test after the
			// loop checks. For example, with 3 known materials and no match, i ends at 3 and the
			// code itself is used as the name.
			for (i = 0; i < MiscMesMaterialsHolder.get().getMaterials().size(); i++) {
				MiscMesMaterialsHolder.MiscMesMaterial m = MiscMesMaterialsHolder.get()
						.getMaterials().get(i);
				if (m.getCode().equals(code)) {
					materials.add(new MiscMesMaterialsHolder.MiscMesTypeMaterial(
							new MiscMesMaterialsHolder.MiscMesMaterial(code, m.getName()), weight, pieces));
					break;
				}
			}
			if (i == MiscMesMaterialsHolder.get().getMaterials().size()) {
				materials.add(new MiscMesMaterialsHolder.MiscMesTypeMaterial(
						new MiscMesMaterialsHolder.MiscMesMaterial(code, code), weight, pieces));
			}
		}

		// The superclass loads its own part only after this class has read its columns and
		// materials.
		super.load(connection);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getSpecification() {
		return specification;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> getMaterials() {
		return materials;
	}

	/**
	 * Keeps the list it is given as it is, so later changes the caller makes to that list also
	 * change this job.
	 */
	public void setMaterials(ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials) {
		this.materials = materials;
	}

	public String getDenyComment() {
		return denyComment;
	}

	public void setDenyComment(String denyComment) {
		this.denyComment = denyComment;
	}

	public String getOperatorComment() {
		return operatorComment;
	}

	public void setOperatorComment(String operatorComment) {
		this.operatorComment = operatorComment;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getTrailerNo() {
		return trailerNo;
	}

	public void setTrailerNo(String trailerNo) {
		this.trailerNo = trailerNo;
	}

	public String getDeliveryNoteNo() {
		return deliveryNoteNo;
	}

	public void setDeliveryNoteNo(String deliveryNoteNo) {
		this.deliveryNoteNo = deliveryNoteNo;
	}

	public Date getShipmentDate() {
		return shipmentDate;
	}

	public void setShipmentDate(Date shipmentDate) {
		this.shipmentDate = shipmentDate;
	}

	public Date getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(Date arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

	public int getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(int tareWeight) {
		this.tareWeight = tareWeight;
	}

	public CountryCode getCountryCode() {
		return countryCode;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDriverFio() {
		return driverFio;
	}

	public void setDriverFio(String driverFio) {
		this.driverFio = driverFio;
	}

	public int getGuestBindingsId() {
		return guestBindingsId;
	}

	public void setGuestBindingsId(int guestBindingsId) {
		this.guestBindingsId = guestBindingsId;
	}

	public void setCountryCode(CountryCode countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Which columns are written depends on status. CLOSED matches no branch, and DENY_HARD and
	 * INSIDE have empty branches, so for these three nothing is written.
	 */
	public void save(SqlConnection connection) throws SQLException {

		String query = "";

		/* new job */
		if (status == MiscMesAutoJob.Status.NEW) {

			/* insert job and fetch its generated id */
			if (id == -1) {
				// Only transport type, status, creation time, transport id, country code and
				// direction go into the new row. Contract, materials and the other details are
				// stored by a later save, which takes the update branch because id is no longer
				// -1.
				query = "INSERT INTO MISCMES_JOB (TRANSPORT_TYPE, STATUS, NEW_TIME, TRANSPORT_ID,  TRANSPORT_ID_COUNTRY_CODE, DIRECTION) "
						+ "VALUES ('" + transportType.name() + "', '" + status.name() + "', ?, ?, ?, '" + direction.name() + "')";
				connection.update(query, new Date(), transportId, countryCode.getCode());
				id = connection.queryLastAutoId("MISCMES_JOB");
			}
			/* update job data and materials */
			else {
				// The WHERE clause also requires status NEW, the same transport type, transport id
				// and country code. If the stored row differs in any of these, no row is updated.
				// Arrival date, category and both comments are not written here.
				query = "UPDATE MISCMES_JOB SET DIRECTION = '" + direction.name() + "', "
						+ "CONTRACT_NO = ?, SPECIFICATION = ?, MODEL = ?, TRAILER_NO = ?, "
						+ "DELIVERY_NOTE_NO = ?, SHIPMENT_DATE = ?, TARE_WEIGHT = " + tareWeight + ", COMPANY_NAME = ?, DRIVER_FIO = ?"
						+ " WHERE ID = " + id + " AND STATUS = '" + status.name() + "' AND TRANSPORT_TYPE = '" + transportType.name() + "' "
						+ "AND TRANSPORT_ID = ? AND TRANSPORT_ID_COUNTRY_CODE = ?";
				connection.update(query, contractNo, specification, model, trailerNo,
						deliveryNoteNo, shipmentDate, companyName, driverFio, transportId, countryCode.getCode());

				// All material rows for the job are deleted first and then inserted again from the
				// list, so rows that were removed from the list disappear from the table.
				query = "DELETE FROM MISCMES_JOB_MAT WHERE JOB_ID = " + id;
				connection.update(query);

				for (MiscMesMaterialsHolder.MiscMesTypeMaterial m : materials) {
					query = "INSERT INTO MISCMES_JOB_MAT (JOB_ID, CODE, WEIGHT, PIECES) "
							+ "VALUES (" + id + ", ?, " + m.getWeight() + ", " + m.getPieces() + ")";
					connection.update(query, m.getMaterial().getCode());
				}
			}
		} /* update active job */ else {

			// A WAITING job writes only its guest bindings id.
			if (status == MiscMesAutoJob.Status.WAITING) {
				query = "UPDATE MISCMES_JOB SET GUESTBINDINGS_ID=" + guestBindingsId + " "
						+ "WHERE ID = " + id + " AND STATUS = '" + status.name() + "' AND TRANSPORT_TYPE = '" + transportType.name() + "' "
						+ "AND TRANSPORT_ID = ? AND TRANSPORT_ID_COUNTRY_CODE = ?";
				connection.update(query, transportId, countryCode.getCode());
			} else if (status == MiscMesAutoJob.Status.DENY_HARD) {
			} else if (status == MiscMesAutoJob.Status.DENY_SOFT) {
				// A DENY_SOFT job writes the operator comment together with the guest bindings id.
				// Like the other updates, it changes a row only if status, type, transport id and
				// country code still match.
				query = "UPDATE MISCMES_JOB SET OPERATOR_COMMENT = ?, GUESTBINDINGS_ID=" + guestBindingsId + " "
						+ "WHERE ID = " + id + " AND STATUS = '" + status.name() + "' AND TRANSPORT_TYPE = '" + transportType.name() + "' "
						+ "AND TRANSPORT_ID = ? AND TRANSPORT_ID_COUNTRY_CODE = ?";
				connection.update(query, operatorComment, transportId, countryCode.getCode());
			} else if (status == MiscMesAutoJob.Status.ALLOW) {
				query = "UPDATE MISCMES_JOB SET GUESTBINDINGS_ID=" + guestBindingsId + " "
						+ "WHERE ID = " + id + " AND STATUS = '" + status.name() + "' AND TRANSPORT_TYPE = '" + transportType.name() + "' "
						+ "AND TRANSPORT_ID = ? AND TRANSPORT_ID_COUNTRY_CODE = ?";
				connection.update(query, transportId, countryCode.getCode());
			} else if (status == MiscMesAutoJob.Status.INSIDE) {
			}

		}
	}

	/**
	 * Makes a new unsaved NEW job for another transport and country that carries over the shipment
	 * details. Direction, category, deny comment, arrival date and guest bindings id are not
	 * copied; they get the constructor defaults. The materials list is new, but it holds the same
	 * material objects as this job.
	 */
	public MiscMesAutoJob copy(String transportId, CountryCode countryCode) {
		MiscMesAutoJob job = new MiscMesAutoJob(transportId, countryCode);

		job.contractNo = this.contractNo;
		job.specification = this.specification;
		job.materials.addAll(this.materials);
		job.operatorComment = this.operatorComment;
		job.model = this.model;
		job.trailerNo = this.trailerNo;
		job.deliveryNoteNo = this.deliveryNoteNo;
		// The shipment date is cloned so that changing the Date object of one job does not change
		// the other.
		job.shipmentDate = (this.shipmentDate == null ? null : (Date) this.shipmentDate.clone());
		job.tareWeight = this.tareWeight;
		job.companyName = this.companyName;
		job.driverFio = this.driverFio;

		return job;
	}
}
