package com.evnofen.indore.core.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class RideDao_Impl implements RideDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RideEntity> __insertionAdapterOfRideEntity;

  private final EntityInsertionAdapter<RideDataPointEntity> __insertionAdapterOfRideDataPointEntity;

  private final EntityDeletionOrUpdateAdapter<RideEntity> __updateAdapterOfRideEntity;

  private final SharedSQLiteStatement __preparedStmtOfSetUploadStatus;

  private final SharedSQLiteStatement __preparedStmtOfSetDescription;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRide;

  public RideDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRideEntity = new EntityInsertionAdapter<RideEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `rides` (`id`,`startedAtEpochMs`,`endedAtEpochMs`,`durationSeconds`,`avgPower`,`maxPower`,`normalizedPower`,`avgHr`,`avgCadence`,`tss`,`intensityFactor`,`kilojoules`,`uploadStatus`,`rideDescription`,`trainerName`,`powerMeterName`,`isHRMode`,`workoutId`,`workoutName`,`isSuggested`,`cachedFtp`,`cachedFthr`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RideEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getStartedAtEpochMs());
        if (entity.getEndedAtEpochMs() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEndedAtEpochMs());
        }
        statement.bindLong(4, entity.getDurationSeconds());
        statement.bindLong(5, entity.getAvgPower());
        statement.bindLong(6, entity.getMaxPower());
        if (entity.getNormalizedPower() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getNormalizedPower());
        }
        if (entity.getAvgHr() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getAvgHr());
        }
        if (entity.getAvgCadence() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAvgCadence());
        }
        if (entity.getTss() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTss());
        }
        if (entity.getIntensityFactor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getIntensityFactor());
        }
        if (entity.getKilojoules() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getKilojoules());
        }
        if (entity.getUploadStatus() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getUploadStatus());
        }
        if (entity.getRideDescription() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRideDescription());
        }
        if (entity.getTrainerName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getTrainerName());
        }
        if (entity.getPowerMeterName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPowerMeterName());
        }
        final Integer _tmp;
        if (entity.isHRMode() == null) {
          _tmp = null;
        } else {
          _tmp = entity.isHRMode() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp);
        }
        if (entity.getWorkoutId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getWorkoutId());
        }
        if (entity.getWorkoutName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getWorkoutName());
        }
        final int _tmp_1 = entity.isSuggested() ? 1 : 0;
        statement.bindLong(20, _tmp_1);
        if (entity.getCachedFtp() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getCachedFtp());
        }
        if (entity.getCachedFthr() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getCachedFthr());
        }
      }
    };
    this.__insertionAdapterOfRideDataPointEntity = new EntityInsertionAdapter<RideDataPointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `ride_data_points` (`pk`,`rideId`,`elapsedSeconds`,`timestampEpochMs`,`power`,`cadence`,`heartRate`,`targetPower`,`trainerPower`,`pmPower`,`powerMatchOffset`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RideDataPointEntity entity) {
        statement.bindLong(1, entity.getPk());
        statement.bindString(2, entity.getRideId());
        statement.bindLong(3, entity.getElapsedSeconds());
        statement.bindLong(4, entity.getTimestampEpochMs());
        if (entity.getPower() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPower());
        }
        if (entity.getCadence() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCadence());
        }
        if (entity.getHeartRate() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getHeartRate());
        }
        if (entity.getTargetPower() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getTargetPower());
        }
        if (entity.getTrainerPower() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getTrainerPower());
        }
        if (entity.getPmPower() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPmPower());
        }
        if (entity.getPowerMatchOffset() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getPowerMatchOffset());
        }
      }
    };
    this.__updateAdapterOfRideEntity = new EntityDeletionOrUpdateAdapter<RideEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `rides` SET `id` = ?,`startedAtEpochMs` = ?,`endedAtEpochMs` = ?,`durationSeconds` = ?,`avgPower` = ?,`maxPower` = ?,`normalizedPower` = ?,`avgHr` = ?,`avgCadence` = ?,`tss` = ?,`intensityFactor` = ?,`kilojoules` = ?,`uploadStatus` = ?,`rideDescription` = ?,`trainerName` = ?,`powerMeterName` = ?,`isHRMode` = ?,`workoutId` = ?,`workoutName` = ?,`isSuggested` = ?,`cachedFtp` = ?,`cachedFthr` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RideEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getStartedAtEpochMs());
        if (entity.getEndedAtEpochMs() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEndedAtEpochMs());
        }
        statement.bindLong(4, entity.getDurationSeconds());
        statement.bindLong(5, entity.getAvgPower());
        statement.bindLong(6, entity.getMaxPower());
        if (entity.getNormalizedPower() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getNormalizedPower());
        }
        if (entity.getAvgHr() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getAvgHr());
        }
        if (entity.getAvgCadence() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAvgCadence());
        }
        if (entity.getTss() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTss());
        }
        if (entity.getIntensityFactor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getIntensityFactor());
        }
        if (entity.getKilojoules() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getKilojoules());
        }
        if (entity.getUploadStatus() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getUploadStatus());
        }
        if (entity.getRideDescription() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRideDescription());
        }
        if (entity.getTrainerName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getTrainerName());
        }
        if (entity.getPowerMeterName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPowerMeterName());
        }
        final Integer _tmp;
        if (entity.isHRMode() == null) {
          _tmp = null;
        } else {
          _tmp = entity.isHRMode() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp);
        }
        if (entity.getWorkoutId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getWorkoutId());
        }
        if (entity.getWorkoutName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getWorkoutName());
        }
        final int _tmp_1 = entity.isSuggested() ? 1 : 0;
        statement.bindLong(20, _tmp_1);
        if (entity.getCachedFtp() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getCachedFtp());
        }
        if (entity.getCachedFthr() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getCachedFthr());
        }
        statement.bindString(23, entity.getId());
      }
    };
    this.__preparedStmtOfSetUploadStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE rides SET uploadStatus = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDescription = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE rides SET rideDescription = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRide = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM rides WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertRide(final RideEntity ride, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRideEntity.insert(ride);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertDataPoint(final RideDataPointEntity point,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRideDataPointEntity.insert(point);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateRide(final RideEntity ride, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfRideEntity.handle(ride);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setUploadStatus(final String id, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetUploadStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetUploadStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setDescription(final String id, final String description,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDescription.acquire();
        int _argIndex = 1;
        if (description == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, description);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetDescription.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRide(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRide.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRide.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getRide(final String id, final Continuation<? super RideEntity> $completion) {
    final String _sql = "SELECT * FROM rides WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RideEntity>() {
      @Override
      @Nullable
      public RideEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMs");
          final int _cursorIndexOfEndedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtEpochMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfAvgPower = CursorUtil.getColumnIndexOrThrow(_cursor, "avgPower");
          final int _cursorIndexOfMaxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "maxPower");
          final int _cursorIndexOfNormalizedPower = CursorUtil.getColumnIndexOrThrow(_cursor, "normalizedPower");
          final int _cursorIndexOfAvgHr = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHr");
          final int _cursorIndexOfAvgCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "avgCadence");
          final int _cursorIndexOfTss = CursorUtil.getColumnIndexOrThrow(_cursor, "tss");
          final int _cursorIndexOfIntensityFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "intensityFactor");
          final int _cursorIndexOfKilojoules = CursorUtil.getColumnIndexOrThrow(_cursor, "kilojoules");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfRideDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "rideDescription");
          final int _cursorIndexOfTrainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "trainerName");
          final int _cursorIndexOfPowerMeterName = CursorUtil.getColumnIndexOrThrow(_cursor, "powerMeterName");
          final int _cursorIndexOfIsHRMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isHRMode");
          final int _cursorIndexOfWorkoutId = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutId");
          final int _cursorIndexOfWorkoutName = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutName");
          final int _cursorIndexOfIsSuggested = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuggested");
          final int _cursorIndexOfCachedFtp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFtp");
          final int _cursorIndexOfCachedFthr = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFthr");
          final RideEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStartedAtEpochMs;
            _tmpStartedAtEpochMs = _cursor.getLong(_cursorIndexOfStartedAtEpochMs);
            final Long _tmpEndedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtEpochMs)) {
              _tmpEndedAtEpochMs = null;
            } else {
              _tmpEndedAtEpochMs = _cursor.getLong(_cursorIndexOfEndedAtEpochMs);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final int _tmpAvgPower;
            _tmpAvgPower = _cursor.getInt(_cursorIndexOfAvgPower);
            final int _tmpMaxPower;
            _tmpMaxPower = _cursor.getInt(_cursorIndexOfMaxPower);
            final Integer _tmpNormalizedPower;
            if (_cursor.isNull(_cursorIndexOfNormalizedPower)) {
              _tmpNormalizedPower = null;
            } else {
              _tmpNormalizedPower = _cursor.getInt(_cursorIndexOfNormalizedPower);
            }
            final Integer _tmpAvgHr;
            if (_cursor.isNull(_cursorIndexOfAvgHr)) {
              _tmpAvgHr = null;
            } else {
              _tmpAvgHr = _cursor.getInt(_cursorIndexOfAvgHr);
            }
            final Integer _tmpAvgCadence;
            if (_cursor.isNull(_cursorIndexOfAvgCadence)) {
              _tmpAvgCadence = null;
            } else {
              _tmpAvgCadence = _cursor.getInt(_cursorIndexOfAvgCadence);
            }
            final Integer _tmpTss;
            if (_cursor.isNull(_cursorIndexOfTss)) {
              _tmpTss = null;
            } else {
              _tmpTss = _cursor.getInt(_cursorIndexOfTss);
            }
            final Double _tmpIntensityFactor;
            if (_cursor.isNull(_cursorIndexOfIntensityFactor)) {
              _tmpIntensityFactor = null;
            } else {
              _tmpIntensityFactor = _cursor.getDouble(_cursorIndexOfIntensityFactor);
            }
            final Integer _tmpKilojoules;
            if (_cursor.isNull(_cursorIndexOfKilojoules)) {
              _tmpKilojoules = null;
            } else {
              _tmpKilojoules = _cursor.getInt(_cursorIndexOfKilojoules);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final String _tmpRideDescription;
            if (_cursor.isNull(_cursorIndexOfRideDescription)) {
              _tmpRideDescription = null;
            } else {
              _tmpRideDescription = _cursor.getString(_cursorIndexOfRideDescription);
            }
            final String _tmpTrainerName;
            if (_cursor.isNull(_cursorIndexOfTrainerName)) {
              _tmpTrainerName = null;
            } else {
              _tmpTrainerName = _cursor.getString(_cursorIndexOfTrainerName);
            }
            final String _tmpPowerMeterName;
            if (_cursor.isNull(_cursorIndexOfPowerMeterName)) {
              _tmpPowerMeterName = null;
            } else {
              _tmpPowerMeterName = _cursor.getString(_cursorIndexOfPowerMeterName);
            }
            final Integer _tmpIsHRMode;
            if (_cursor.isNull(_cursorIndexOfIsHRMode)) {
              _tmpIsHRMode = null;
            } else {
              _tmpIsHRMode = _cursor.getInt(_cursorIndexOfIsHRMode);
            }
            final Boolean _tmpIsHRMode_1;
            if (_tmpIsHRMode == null) {
              _tmpIsHRMode_1 = null;
            } else {
              _tmpIsHRMode_1 = _tmpIsHRMode != 0;
            }
            final String _tmpWorkoutId;
            if (_cursor.isNull(_cursorIndexOfWorkoutId)) {
              _tmpWorkoutId = null;
            } else {
              _tmpWorkoutId = _cursor.getString(_cursorIndexOfWorkoutId);
            }
            final String _tmpWorkoutName;
            if (_cursor.isNull(_cursorIndexOfWorkoutName)) {
              _tmpWorkoutName = null;
            } else {
              _tmpWorkoutName = _cursor.getString(_cursorIndexOfWorkoutName);
            }
            final boolean _tmpIsSuggested;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSuggested);
            _tmpIsSuggested = _tmp != 0;
            final Integer _tmpCachedFtp;
            if (_cursor.isNull(_cursorIndexOfCachedFtp)) {
              _tmpCachedFtp = null;
            } else {
              _tmpCachedFtp = _cursor.getInt(_cursorIndexOfCachedFtp);
            }
            final Integer _tmpCachedFthr;
            if (_cursor.isNull(_cursorIndexOfCachedFthr)) {
              _tmpCachedFthr = null;
            } else {
              _tmpCachedFthr = _cursor.getInt(_cursorIndexOfCachedFthr);
            }
            _result = new RideEntity(_tmpId,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDurationSeconds,_tmpAvgPower,_tmpMaxPower,_tmpNormalizedPower,_tmpAvgHr,_tmpAvgCadence,_tmpTss,_tmpIntensityFactor,_tmpKilojoules,_tmpUploadStatus,_tmpRideDescription,_tmpTrainerName,_tmpPowerMeterName,_tmpIsHRMode_1,_tmpWorkoutId,_tmpWorkoutName,_tmpIsSuggested,_tmpCachedFtp,_tmpCachedFthr);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<RideEntity>> observeCompletedRides() {
    final String _sql = "SELECT * FROM rides WHERE endedAtEpochMs IS NOT NULL ORDER BY startedAtEpochMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"rides"}, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMs");
          final int _cursorIndexOfEndedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtEpochMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfAvgPower = CursorUtil.getColumnIndexOrThrow(_cursor, "avgPower");
          final int _cursorIndexOfMaxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "maxPower");
          final int _cursorIndexOfNormalizedPower = CursorUtil.getColumnIndexOrThrow(_cursor, "normalizedPower");
          final int _cursorIndexOfAvgHr = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHr");
          final int _cursorIndexOfAvgCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "avgCadence");
          final int _cursorIndexOfTss = CursorUtil.getColumnIndexOrThrow(_cursor, "tss");
          final int _cursorIndexOfIntensityFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "intensityFactor");
          final int _cursorIndexOfKilojoules = CursorUtil.getColumnIndexOrThrow(_cursor, "kilojoules");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfRideDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "rideDescription");
          final int _cursorIndexOfTrainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "trainerName");
          final int _cursorIndexOfPowerMeterName = CursorUtil.getColumnIndexOrThrow(_cursor, "powerMeterName");
          final int _cursorIndexOfIsHRMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isHRMode");
          final int _cursorIndexOfWorkoutId = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutId");
          final int _cursorIndexOfWorkoutName = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutName");
          final int _cursorIndexOfIsSuggested = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuggested");
          final int _cursorIndexOfCachedFtp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFtp");
          final int _cursorIndexOfCachedFthr = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFthr");
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStartedAtEpochMs;
            _tmpStartedAtEpochMs = _cursor.getLong(_cursorIndexOfStartedAtEpochMs);
            final Long _tmpEndedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtEpochMs)) {
              _tmpEndedAtEpochMs = null;
            } else {
              _tmpEndedAtEpochMs = _cursor.getLong(_cursorIndexOfEndedAtEpochMs);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final int _tmpAvgPower;
            _tmpAvgPower = _cursor.getInt(_cursorIndexOfAvgPower);
            final int _tmpMaxPower;
            _tmpMaxPower = _cursor.getInt(_cursorIndexOfMaxPower);
            final Integer _tmpNormalizedPower;
            if (_cursor.isNull(_cursorIndexOfNormalizedPower)) {
              _tmpNormalizedPower = null;
            } else {
              _tmpNormalizedPower = _cursor.getInt(_cursorIndexOfNormalizedPower);
            }
            final Integer _tmpAvgHr;
            if (_cursor.isNull(_cursorIndexOfAvgHr)) {
              _tmpAvgHr = null;
            } else {
              _tmpAvgHr = _cursor.getInt(_cursorIndexOfAvgHr);
            }
            final Integer _tmpAvgCadence;
            if (_cursor.isNull(_cursorIndexOfAvgCadence)) {
              _tmpAvgCadence = null;
            } else {
              _tmpAvgCadence = _cursor.getInt(_cursorIndexOfAvgCadence);
            }
            final Integer _tmpTss;
            if (_cursor.isNull(_cursorIndexOfTss)) {
              _tmpTss = null;
            } else {
              _tmpTss = _cursor.getInt(_cursorIndexOfTss);
            }
            final Double _tmpIntensityFactor;
            if (_cursor.isNull(_cursorIndexOfIntensityFactor)) {
              _tmpIntensityFactor = null;
            } else {
              _tmpIntensityFactor = _cursor.getDouble(_cursorIndexOfIntensityFactor);
            }
            final Integer _tmpKilojoules;
            if (_cursor.isNull(_cursorIndexOfKilojoules)) {
              _tmpKilojoules = null;
            } else {
              _tmpKilojoules = _cursor.getInt(_cursorIndexOfKilojoules);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final String _tmpRideDescription;
            if (_cursor.isNull(_cursorIndexOfRideDescription)) {
              _tmpRideDescription = null;
            } else {
              _tmpRideDescription = _cursor.getString(_cursorIndexOfRideDescription);
            }
            final String _tmpTrainerName;
            if (_cursor.isNull(_cursorIndexOfTrainerName)) {
              _tmpTrainerName = null;
            } else {
              _tmpTrainerName = _cursor.getString(_cursorIndexOfTrainerName);
            }
            final String _tmpPowerMeterName;
            if (_cursor.isNull(_cursorIndexOfPowerMeterName)) {
              _tmpPowerMeterName = null;
            } else {
              _tmpPowerMeterName = _cursor.getString(_cursorIndexOfPowerMeterName);
            }
            final Integer _tmpIsHRMode;
            if (_cursor.isNull(_cursorIndexOfIsHRMode)) {
              _tmpIsHRMode = null;
            } else {
              _tmpIsHRMode = _cursor.getInt(_cursorIndexOfIsHRMode);
            }
            final Boolean _tmpIsHRMode_1;
            if (_tmpIsHRMode == null) {
              _tmpIsHRMode_1 = null;
            } else {
              _tmpIsHRMode_1 = _tmpIsHRMode != 0;
            }
            final String _tmpWorkoutId;
            if (_cursor.isNull(_cursorIndexOfWorkoutId)) {
              _tmpWorkoutId = null;
            } else {
              _tmpWorkoutId = _cursor.getString(_cursorIndexOfWorkoutId);
            }
            final String _tmpWorkoutName;
            if (_cursor.isNull(_cursorIndexOfWorkoutName)) {
              _tmpWorkoutName = null;
            } else {
              _tmpWorkoutName = _cursor.getString(_cursorIndexOfWorkoutName);
            }
            final boolean _tmpIsSuggested;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSuggested);
            _tmpIsSuggested = _tmp != 0;
            final Integer _tmpCachedFtp;
            if (_cursor.isNull(_cursorIndexOfCachedFtp)) {
              _tmpCachedFtp = null;
            } else {
              _tmpCachedFtp = _cursor.getInt(_cursorIndexOfCachedFtp);
            }
            final Integer _tmpCachedFthr;
            if (_cursor.isNull(_cursorIndexOfCachedFthr)) {
              _tmpCachedFthr = null;
            } else {
              _tmpCachedFthr = _cursor.getInt(_cursorIndexOfCachedFthr);
            }
            _item = new RideEntity(_tmpId,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDurationSeconds,_tmpAvgPower,_tmpMaxPower,_tmpNormalizedPower,_tmpAvgHr,_tmpAvgCadence,_tmpTss,_tmpIntensityFactor,_tmpKilojoules,_tmpUploadStatus,_tmpRideDescription,_tmpTrainerName,_tmpPowerMeterName,_tmpIsHRMode_1,_tmpWorkoutId,_tmpWorkoutName,_tmpIsSuggested,_tmpCachedFtp,_tmpCachedFthr);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getDataPointsSorted(final String rideId,
      final Continuation<? super List<RideDataPointEntity>> $completion) {
    final String _sql = "SELECT * FROM ride_data_points WHERE rideId = ? ORDER BY elapsedSeconds";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, rideId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RideDataPointEntity>>() {
      @Override
      @NonNull
      public List<RideDataPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPk = CursorUtil.getColumnIndexOrThrow(_cursor, "pk");
          final int _cursorIndexOfRideId = CursorUtil.getColumnIndexOrThrow(_cursor, "rideId");
          final int _cursorIndexOfElapsedSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedSeconds");
          final int _cursorIndexOfTimestampEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampEpochMs");
          final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
          final int _cursorIndexOfCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "cadence");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfTargetPower = CursorUtil.getColumnIndexOrThrow(_cursor, "targetPower");
          final int _cursorIndexOfTrainerPower = CursorUtil.getColumnIndexOrThrow(_cursor, "trainerPower");
          final int _cursorIndexOfPmPower = CursorUtil.getColumnIndexOrThrow(_cursor, "pmPower");
          final int _cursorIndexOfPowerMatchOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "powerMatchOffset");
          final List<RideDataPointEntity> _result = new ArrayList<RideDataPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideDataPointEntity _item;
            final long _tmpPk;
            _tmpPk = _cursor.getLong(_cursorIndexOfPk);
            final String _tmpRideId;
            _tmpRideId = _cursor.getString(_cursorIndexOfRideId);
            final int _tmpElapsedSeconds;
            _tmpElapsedSeconds = _cursor.getInt(_cursorIndexOfElapsedSeconds);
            final long _tmpTimestampEpochMs;
            _tmpTimestampEpochMs = _cursor.getLong(_cursorIndexOfTimestampEpochMs);
            final Integer _tmpPower;
            if (_cursor.isNull(_cursorIndexOfPower)) {
              _tmpPower = null;
            } else {
              _tmpPower = _cursor.getInt(_cursorIndexOfPower);
            }
            final Integer _tmpCadence;
            if (_cursor.isNull(_cursorIndexOfCadence)) {
              _tmpCadence = null;
            } else {
              _tmpCadence = _cursor.getInt(_cursorIndexOfCadence);
            }
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpTargetPower;
            if (_cursor.isNull(_cursorIndexOfTargetPower)) {
              _tmpTargetPower = null;
            } else {
              _tmpTargetPower = _cursor.getInt(_cursorIndexOfTargetPower);
            }
            final Integer _tmpTrainerPower;
            if (_cursor.isNull(_cursorIndexOfTrainerPower)) {
              _tmpTrainerPower = null;
            } else {
              _tmpTrainerPower = _cursor.getInt(_cursorIndexOfTrainerPower);
            }
            final Integer _tmpPmPower;
            if (_cursor.isNull(_cursorIndexOfPmPower)) {
              _tmpPmPower = null;
            } else {
              _tmpPmPower = _cursor.getInt(_cursorIndexOfPmPower);
            }
            final Integer _tmpPowerMatchOffset;
            if (_cursor.isNull(_cursorIndexOfPowerMatchOffset)) {
              _tmpPowerMatchOffset = null;
            } else {
              _tmpPowerMatchOffset = _cursor.getInt(_cursorIndexOfPowerMatchOffset);
            }
            _item = new RideDataPointEntity(_tmpPk,_tmpRideId,_tmpElapsedSeconds,_tmpTimestampEpochMs,_tmpPower,_tmpCadence,_tmpHeartRate,_tmpTargetPower,_tmpTrainerPower,_tmpPmPower,_tmpPowerMatchOffset);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countDataPoints(final String rideId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM ride_data_points WHERE rideId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, rideId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getOrphanedRides(final long cutoffEpochMs,
      final Continuation<? super List<RideEntity>> $completion) {
    final String _sql = "SELECT * FROM rides WHERE endedAtEpochMs IS NULL AND startedAtEpochMs < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cutoffEpochMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMs");
          final int _cursorIndexOfEndedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtEpochMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfAvgPower = CursorUtil.getColumnIndexOrThrow(_cursor, "avgPower");
          final int _cursorIndexOfMaxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "maxPower");
          final int _cursorIndexOfNormalizedPower = CursorUtil.getColumnIndexOrThrow(_cursor, "normalizedPower");
          final int _cursorIndexOfAvgHr = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHr");
          final int _cursorIndexOfAvgCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "avgCadence");
          final int _cursorIndexOfTss = CursorUtil.getColumnIndexOrThrow(_cursor, "tss");
          final int _cursorIndexOfIntensityFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "intensityFactor");
          final int _cursorIndexOfKilojoules = CursorUtil.getColumnIndexOrThrow(_cursor, "kilojoules");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfRideDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "rideDescription");
          final int _cursorIndexOfTrainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "trainerName");
          final int _cursorIndexOfPowerMeterName = CursorUtil.getColumnIndexOrThrow(_cursor, "powerMeterName");
          final int _cursorIndexOfIsHRMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isHRMode");
          final int _cursorIndexOfWorkoutId = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutId");
          final int _cursorIndexOfWorkoutName = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutName");
          final int _cursorIndexOfIsSuggested = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuggested");
          final int _cursorIndexOfCachedFtp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFtp");
          final int _cursorIndexOfCachedFthr = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFthr");
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStartedAtEpochMs;
            _tmpStartedAtEpochMs = _cursor.getLong(_cursorIndexOfStartedAtEpochMs);
            final Long _tmpEndedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtEpochMs)) {
              _tmpEndedAtEpochMs = null;
            } else {
              _tmpEndedAtEpochMs = _cursor.getLong(_cursorIndexOfEndedAtEpochMs);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final int _tmpAvgPower;
            _tmpAvgPower = _cursor.getInt(_cursorIndexOfAvgPower);
            final int _tmpMaxPower;
            _tmpMaxPower = _cursor.getInt(_cursorIndexOfMaxPower);
            final Integer _tmpNormalizedPower;
            if (_cursor.isNull(_cursorIndexOfNormalizedPower)) {
              _tmpNormalizedPower = null;
            } else {
              _tmpNormalizedPower = _cursor.getInt(_cursorIndexOfNormalizedPower);
            }
            final Integer _tmpAvgHr;
            if (_cursor.isNull(_cursorIndexOfAvgHr)) {
              _tmpAvgHr = null;
            } else {
              _tmpAvgHr = _cursor.getInt(_cursorIndexOfAvgHr);
            }
            final Integer _tmpAvgCadence;
            if (_cursor.isNull(_cursorIndexOfAvgCadence)) {
              _tmpAvgCadence = null;
            } else {
              _tmpAvgCadence = _cursor.getInt(_cursorIndexOfAvgCadence);
            }
            final Integer _tmpTss;
            if (_cursor.isNull(_cursorIndexOfTss)) {
              _tmpTss = null;
            } else {
              _tmpTss = _cursor.getInt(_cursorIndexOfTss);
            }
            final Double _tmpIntensityFactor;
            if (_cursor.isNull(_cursorIndexOfIntensityFactor)) {
              _tmpIntensityFactor = null;
            } else {
              _tmpIntensityFactor = _cursor.getDouble(_cursorIndexOfIntensityFactor);
            }
            final Integer _tmpKilojoules;
            if (_cursor.isNull(_cursorIndexOfKilojoules)) {
              _tmpKilojoules = null;
            } else {
              _tmpKilojoules = _cursor.getInt(_cursorIndexOfKilojoules);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final String _tmpRideDescription;
            if (_cursor.isNull(_cursorIndexOfRideDescription)) {
              _tmpRideDescription = null;
            } else {
              _tmpRideDescription = _cursor.getString(_cursorIndexOfRideDescription);
            }
            final String _tmpTrainerName;
            if (_cursor.isNull(_cursorIndexOfTrainerName)) {
              _tmpTrainerName = null;
            } else {
              _tmpTrainerName = _cursor.getString(_cursorIndexOfTrainerName);
            }
            final String _tmpPowerMeterName;
            if (_cursor.isNull(_cursorIndexOfPowerMeterName)) {
              _tmpPowerMeterName = null;
            } else {
              _tmpPowerMeterName = _cursor.getString(_cursorIndexOfPowerMeterName);
            }
            final Integer _tmpIsHRMode;
            if (_cursor.isNull(_cursorIndexOfIsHRMode)) {
              _tmpIsHRMode = null;
            } else {
              _tmpIsHRMode = _cursor.getInt(_cursorIndexOfIsHRMode);
            }
            final Boolean _tmpIsHRMode_1;
            if (_tmpIsHRMode == null) {
              _tmpIsHRMode_1 = null;
            } else {
              _tmpIsHRMode_1 = _tmpIsHRMode != 0;
            }
            final String _tmpWorkoutId;
            if (_cursor.isNull(_cursorIndexOfWorkoutId)) {
              _tmpWorkoutId = null;
            } else {
              _tmpWorkoutId = _cursor.getString(_cursorIndexOfWorkoutId);
            }
            final String _tmpWorkoutName;
            if (_cursor.isNull(_cursorIndexOfWorkoutName)) {
              _tmpWorkoutName = null;
            } else {
              _tmpWorkoutName = _cursor.getString(_cursorIndexOfWorkoutName);
            }
            final boolean _tmpIsSuggested;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSuggested);
            _tmpIsSuggested = _tmp != 0;
            final Integer _tmpCachedFtp;
            if (_cursor.isNull(_cursorIndexOfCachedFtp)) {
              _tmpCachedFtp = null;
            } else {
              _tmpCachedFtp = _cursor.getInt(_cursorIndexOfCachedFtp);
            }
            final Integer _tmpCachedFthr;
            if (_cursor.isNull(_cursorIndexOfCachedFthr)) {
              _tmpCachedFthr = null;
            } else {
              _tmpCachedFthr = _cursor.getInt(_cursorIndexOfCachedFthr);
            }
            _item = new RideEntity(_tmpId,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDurationSeconds,_tmpAvgPower,_tmpMaxPower,_tmpNormalizedPower,_tmpAvgHr,_tmpAvgCadence,_tmpTss,_tmpIntensityFactor,_tmpKilojoules,_tmpUploadStatus,_tmpRideDescription,_tmpTrainerName,_tmpPowerMeterName,_tmpIsHRMode_1,_tmpWorkoutId,_tmpWorkoutName,_tmpIsSuggested,_tmpCachedFtp,_tmpCachedFthr);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPendingUploads(final Continuation<? super List<RideEntity>> $completion) {
    final String _sql = "SELECT * FROM rides WHERE endedAtEpochMs IS NOT NULL AND (uploadStatus IS NULL OR uploadStatus != 'uploaded')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMs");
          final int _cursorIndexOfEndedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtEpochMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfAvgPower = CursorUtil.getColumnIndexOrThrow(_cursor, "avgPower");
          final int _cursorIndexOfMaxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "maxPower");
          final int _cursorIndexOfNormalizedPower = CursorUtil.getColumnIndexOrThrow(_cursor, "normalizedPower");
          final int _cursorIndexOfAvgHr = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHr");
          final int _cursorIndexOfAvgCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "avgCadence");
          final int _cursorIndexOfTss = CursorUtil.getColumnIndexOrThrow(_cursor, "tss");
          final int _cursorIndexOfIntensityFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "intensityFactor");
          final int _cursorIndexOfKilojoules = CursorUtil.getColumnIndexOrThrow(_cursor, "kilojoules");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfRideDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "rideDescription");
          final int _cursorIndexOfTrainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "trainerName");
          final int _cursorIndexOfPowerMeterName = CursorUtil.getColumnIndexOrThrow(_cursor, "powerMeterName");
          final int _cursorIndexOfIsHRMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isHRMode");
          final int _cursorIndexOfWorkoutId = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutId");
          final int _cursorIndexOfWorkoutName = CursorUtil.getColumnIndexOrThrow(_cursor, "workoutName");
          final int _cursorIndexOfIsSuggested = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuggested");
          final int _cursorIndexOfCachedFtp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFtp");
          final int _cursorIndexOfCachedFthr = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedFthr");
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStartedAtEpochMs;
            _tmpStartedAtEpochMs = _cursor.getLong(_cursorIndexOfStartedAtEpochMs);
            final Long _tmpEndedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtEpochMs)) {
              _tmpEndedAtEpochMs = null;
            } else {
              _tmpEndedAtEpochMs = _cursor.getLong(_cursorIndexOfEndedAtEpochMs);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final int _tmpAvgPower;
            _tmpAvgPower = _cursor.getInt(_cursorIndexOfAvgPower);
            final int _tmpMaxPower;
            _tmpMaxPower = _cursor.getInt(_cursorIndexOfMaxPower);
            final Integer _tmpNormalizedPower;
            if (_cursor.isNull(_cursorIndexOfNormalizedPower)) {
              _tmpNormalizedPower = null;
            } else {
              _tmpNormalizedPower = _cursor.getInt(_cursorIndexOfNormalizedPower);
            }
            final Integer _tmpAvgHr;
            if (_cursor.isNull(_cursorIndexOfAvgHr)) {
              _tmpAvgHr = null;
            } else {
              _tmpAvgHr = _cursor.getInt(_cursorIndexOfAvgHr);
            }
            final Integer _tmpAvgCadence;
            if (_cursor.isNull(_cursorIndexOfAvgCadence)) {
              _tmpAvgCadence = null;
            } else {
              _tmpAvgCadence = _cursor.getInt(_cursorIndexOfAvgCadence);
            }
            final Integer _tmpTss;
            if (_cursor.isNull(_cursorIndexOfTss)) {
              _tmpTss = null;
            } else {
              _tmpTss = _cursor.getInt(_cursorIndexOfTss);
            }
            final Double _tmpIntensityFactor;
            if (_cursor.isNull(_cursorIndexOfIntensityFactor)) {
              _tmpIntensityFactor = null;
            } else {
              _tmpIntensityFactor = _cursor.getDouble(_cursorIndexOfIntensityFactor);
            }
            final Integer _tmpKilojoules;
            if (_cursor.isNull(_cursorIndexOfKilojoules)) {
              _tmpKilojoules = null;
            } else {
              _tmpKilojoules = _cursor.getInt(_cursorIndexOfKilojoules);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final String _tmpRideDescription;
            if (_cursor.isNull(_cursorIndexOfRideDescription)) {
              _tmpRideDescription = null;
            } else {
              _tmpRideDescription = _cursor.getString(_cursorIndexOfRideDescription);
            }
            final String _tmpTrainerName;
            if (_cursor.isNull(_cursorIndexOfTrainerName)) {
              _tmpTrainerName = null;
            } else {
              _tmpTrainerName = _cursor.getString(_cursorIndexOfTrainerName);
            }
            final String _tmpPowerMeterName;
            if (_cursor.isNull(_cursorIndexOfPowerMeterName)) {
              _tmpPowerMeterName = null;
            } else {
              _tmpPowerMeterName = _cursor.getString(_cursorIndexOfPowerMeterName);
            }
            final Integer _tmpIsHRMode;
            if (_cursor.isNull(_cursorIndexOfIsHRMode)) {
              _tmpIsHRMode = null;
            } else {
              _tmpIsHRMode = _cursor.getInt(_cursorIndexOfIsHRMode);
            }
            final Boolean _tmpIsHRMode_1;
            if (_tmpIsHRMode == null) {
              _tmpIsHRMode_1 = null;
            } else {
              _tmpIsHRMode_1 = _tmpIsHRMode != 0;
            }
            final String _tmpWorkoutId;
            if (_cursor.isNull(_cursorIndexOfWorkoutId)) {
              _tmpWorkoutId = null;
            } else {
              _tmpWorkoutId = _cursor.getString(_cursorIndexOfWorkoutId);
            }
            final String _tmpWorkoutName;
            if (_cursor.isNull(_cursorIndexOfWorkoutName)) {
              _tmpWorkoutName = null;
            } else {
              _tmpWorkoutName = _cursor.getString(_cursorIndexOfWorkoutName);
            }
            final boolean _tmpIsSuggested;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSuggested);
            _tmpIsSuggested = _tmp != 0;
            final Integer _tmpCachedFtp;
            if (_cursor.isNull(_cursorIndexOfCachedFtp)) {
              _tmpCachedFtp = null;
            } else {
              _tmpCachedFtp = _cursor.getInt(_cursorIndexOfCachedFtp);
            }
            final Integer _tmpCachedFthr;
            if (_cursor.isNull(_cursorIndexOfCachedFthr)) {
              _tmpCachedFthr = null;
            } else {
              _tmpCachedFthr = _cursor.getInt(_cursorIndexOfCachedFthr);
            }
            _item = new RideEntity(_tmpId,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDurationSeconds,_tmpAvgPower,_tmpMaxPower,_tmpNormalizedPower,_tmpAvgHr,_tmpAvgCadence,_tmpTss,_tmpIntensityFactor,_tmpKilojoules,_tmpUploadStatus,_tmpRideDescription,_tmpTrainerName,_tmpPowerMeterName,_tmpIsHRMode_1,_tmpWorkoutId,_tmpWorkoutName,_tmpIsSuggested,_tmpCachedFtp,_tmpCachedFthr);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
