/*
 * Shows a text summary of used tickets by type and of the current card count per zone, read from
 * the database. It first looks up two top-level departments by localized name, one for tickets and
 * one for cards, and two PERSONAL side parameters by name. If any lookup fails, it shows an error
 * and stops. Used tickets are employees under the tickets department that have a non-empty card
 * value, grouped by their type value. Zone counts are employees under the cards department whose
 * LOCATIONACT is set, grouped by LOCATIONZONE. One pooled connection serves every query and is
 * released in the finally block on every path, early returns included.
 */
package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class AfpReport {
	public static void execute() {
		SqlConnection sqlConnection = null;
		
		try {			
			sqlConnection = SqlPool.alloc();
			
			ResultSet sqlRes;
			
			// Matches only available department rows with PARENT_ID=0. If several such rows share
			// the name, only the first row returned is used.
			sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?",Common.getStr("Misc.Afp.DepName.Tickets"));
			if (!sqlRes.next()) {
				Common.error(MainWindow.get(),String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"),Common.getStr("Misc.Afp.DepName.Tickets")));
				return;
			} else {
				int ticketsDepId = sqlRes.getInt("ID");
				
				sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?",Common.getStr("Misc.Afp.DepName.Cards"));
				if (!sqlRes.next()) {
					Common.error(MainWindow.get(),String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"),Common.getStr("Misc.Afp.DepName.Cards")));
					return;
				} else {
					int cardsDepId = sqlRes.getInt("ID");
					
					// A negative index means PERSONAL has no side parameter with that name.
					int cardSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,Common.getStr("Misc.Afp.SpName.Card"));
					if (cardSpIdx<0) {
						Common.error(MainWindow.get(),String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"),Common.getStr("Misc.Afp.SpName.Card")));
						return;
					} else {
						int typeSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,Common.getStr("Misc.Afp.SpName.Type"));
						if (typeSpIdx<0) {
							Common.error(MainWindow.get(),String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"),Common.getStr("Misc.Afp.SpName.Type")));
							return;
						} else {						
							// Collects the IDs of available ticket employees whose card side
							// parameter is non-empty; these are the tickets counted as used.
							sqlRes = sqlConnection.query("SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE TABLE_ID="+SideParamType.TableId.PERSONAL.getId()+" AND PARAM_IDX="+cardSpIdx+" AND LENGTH(VALUE)>0 AND OBJ_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID="+ticketsDepId+")");
							HashSet<Integer> issuedTickets = new HashSet<Integer>();
							while (sqlRes.next()) {
								issuedTickets.add(sqlRes.getInt("OBJ_ID"));
							}
							
							sqlRes = sqlConnection.query("SELECT OBJ_ID,VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID="+SideParamType.TableId.PERSONAL.getId()+" AND PARAM_IDX="+typeSpIdx+" AND LENGTH(VALUE)>0 AND OBJ_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID="+ticketsDepId+")");
							HashMap<String,Integer> typeToCount = new HashMap<String,Integer>();
							while (sqlRes.next()) {
								// A ticket is counted under its type only if it also has a card
								// value, so a ticket with a type but no card is left out.
								if (!issuedTickets.contains(sqlRes.getInt("OBJ_ID"))) continue;
								String type = Common.bytesToStr(sqlRes.getBytes("VALUE"));
								// A type value that decodes to null or an empty string is skipped.
								if ((type==null) || (type.length()<1)) continue;
								Integer count = typeToCount.get(type);
								// The first occurrence of a type stores 1 and each later one adds
								// 1. For example, types A, A, B give {A=2, B=1}.
								count = (count == null) ? 1 : count+1;
								typeToCount.put(type,count);
							}
							
							// Each available card employee adds one to the count of its
							// LOCATIONZONE, but only if LOCATIONACT is non-null.
							sqlRes = sqlConnection.query("SELECT LOCATIONZONE,LOCATIONACT FROM PERSONAL WHERE ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID="+cardsDepId+")");
							HashMap<Integer,Integer> zoneToCount = new HashMap<Integer,Integer>();
							while (sqlRes.next()) {
								int zoneId = sqlRes.getInt("LOCATIONZONE");
								Date act = sqlRes.getTimestamp("LOCATIONACT");
								if (act == null) continue;			
								Integer count = zoneToCount.get(zoneId);
								count = (count == null) ? 1 : count+1;
								zoneToCount.put(zoneId,count);
							}
							
							sqlRes = sqlConnection.query("SELECT ID,NAME FROM ZONES");
							HashMap<String,Integer> zoneNameToId = new HashMap<String,Integer>();
							while (sqlRes.next()) {
								// If two zones share a name, the row that comes later in the
								// result overwrites the earlier ID.
								zoneNameToId.put(Common.bytesToStr(sqlRes.getBytes("NAME")),sqlRes.getInt("ID"));
							}
							
							String t1 = Common.getStr("Misc.Afp.TicketType.Standart");
							String t2 = Common.getStr("Misc.Afp.TicketType.StandartLight");
							String t3 = Common.getStr("Misc.Afp.TicketType.Vip");
							String t4 = Common.getStr("Misc.Afp.TicketType.Lounge");
							
							// A type with no matching tickets is shown as 0.
							int used1 = (typeToCount.get(t1) == null) ? 0 : typeToCount.get(t1);
							int used2 = (typeToCount.get(t2) == null) ? 0 : typeToCount.get(t2);
							int used3 = (typeToCount.get(t3) == null) ? 0 : typeToCount.get(t3);
							int used4 = (typeToCount.get(t4) == null) ? 0 : typeToCount.get(t4);
							
							String z1 = Common.getStr("Misc.Afp.Report.Zone.External");
							String z2 = Common.getStr("Misc.Afp.Report.Zone.Main");
							String z3 = Common.getStr("Misc.Afp.Report.Zone.Vip");
							String z4 = Common.getStr("Misc.Afp.Report.Zone.Lounge");
							
							// A zone name not found in ZONES maps to -1. The count lookup below
							// then falls back to 0 unless some card row has LOCATIONZONE -1.
							int zid1 = (zoneNameToId.get(z1) == null) ? -1 : zoneNameToId.get(z1);
							int zid2 = (zoneNameToId.get(z2) == null) ? -1 : zoneNameToId.get(z2);
							int zid3 = (zoneNameToId.get(z3) == null) ? -1 : zoneNameToId.get(z3);
							int zid4 = (zoneNameToId.get(z4) == null) ? -1 : zoneNameToId.get(z4);
							
							int zcount1 = (zoneToCount.get(zid1) == null) ? 0 : zoneToCount.get(zid1);
							int zcount2 = (zoneToCount.get(zid2) == null) ? 0 : zoneToCount.get(zid2);
							int zcount3 = (zoneToCount.get(zid3) == null) ? 0 : zoneToCount.get(zid3);
							int zcount4 = (zoneToCount.get(zid4) == null) ? 0 : zoneToCount.get(zid4);
							
							// The text has a heading and three ticket-type lines, a blank line,
							// then a second heading and three zone lines.
							StringBuilder sb = new StringBuilder();
							
							sb.append(Common.getStr("Misc.Afp.Report.TicketsUsed")).append("\n");
							sb.append(t1).append(": ").append(used1).append("\n");
							sb.append(t2).append(": ").append(used2).append("\n");
							sb.append(t3).append(": ").append(used3).append("\n");
							
							sb.append("\n");
							
							sb.append(Common.getStr("Misc.Afp.Report.CurrentFill")).append("\n");
							
							sb.append(z2).append(": ").append(zcount2).append("\n");
							sb.append(z3).append(": ").append(zcount3).append("\n");
							sb.append(z4).append(": ").append(zcount4).append("\n");
							
							Common.info(MainWindow.get(),sb.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including query failures, is logged and shown to the user as a
			// message instead of being passed to the caller.
			Common.logException(e);
			Common.info(MainWindow.get(),Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.Sql"));
		} finally {
			SqlPool.release(sqlConnection);
		}
	}
}
