package com.evnofen.indore.core.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class IndoreDatabase_Impl extends IndoreDatabase {
  private volatile RideDao _rideDao;

  private volatile WorkoutDao _workoutDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(30) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`id` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `durationSeconds` INTEGER NOT NULL, `avgPower` INTEGER NOT NULL, `maxPower` INTEGER NOT NULL, `normalizedPower` INTEGER, `avgHr` INTEGER, `avgCadence` INTEGER, `tss` INTEGER, `intensityFactor` REAL, `kilojoules` INTEGER, `uploadStatus` TEXT, `rideDescription` TEXT, `trainerName` TEXT, `powerMeterName` TEXT, `isHRMode` INTEGER, `workoutId` TEXT, `workoutName` TEXT, `isSuggested` INTEGER NOT NULL, `cachedFtp` INTEGER, `cachedFthr` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ride_data_points` (`pk` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `elapsedSeconds` INTEGER NOT NULL, `timestampEpochMs` INTEGER NOT NULL, `power` INTEGER, `cadence` INTEGER, `heartRate` INTEGER, `targetPower` INTEGER, `trainerPower` INTEGER, `pmPower` INTEGER, `powerMatchOffset` INTEGER, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_data_points_rideId` ON `ride_data_points` (`rideId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `workouts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `intervalsJson` TEXT NOT NULL, `totalDuration` INTEGER, `createdAt` TEXT, `source` TEXT, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `rides`");
        db.execSQL("DROP TABLE IF EXISTS `ride_data_points`");
        db.execSQL("DROP TABLE IF EXISTS `workouts`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsRides = new HashMap<String, TableInfo.Column>(22);
        _columnsRides.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("startedAtEpochMs", new TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("endedAtEpochMs", new TableInfo.Column("endedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("avgPower", new TableInfo.Column("avgPower", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("maxPower", new TableInfo.Column("maxPower", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("normalizedPower", new TableInfo.Column("normalizedPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("avgHr", new TableInfo.Column("avgHr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("avgCadence", new TableInfo.Column("avgCadence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("tss", new TableInfo.Column("tss", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("intensityFactor", new TableInfo.Column("intensityFactor", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("kilojoules", new TableInfo.Column("kilojoules", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("uploadStatus", new TableInfo.Column("uploadStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("rideDescription", new TableInfo.Column("rideDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("trainerName", new TableInfo.Column("trainerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("powerMeterName", new TableInfo.Column("powerMeterName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("isHRMode", new TableInfo.Column("isHRMode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("workoutId", new TableInfo.Column("workoutId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("workoutName", new TableInfo.Column("workoutName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("isSuggested", new TableInfo.Column("isSuggested", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("cachedFtp", new TableInfo.Column("cachedFtp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("cachedFthr", new TableInfo.Column("cachedFthr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRides = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRides = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRides = new TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides);
        final TableInfo _existingRides = TableInfo.read(db, "rides");
        if (!_infoRides.equals(_existingRides)) {
          return new RoomOpenHelper.ValidationResult(false, "rides(com.evnofen.indore.core.data.RideEntity).\n"
                  + " Expected:\n" + _infoRides + "\n"
                  + " Found:\n" + _existingRides);
        }
        final HashMap<String, TableInfo.Column> _columnsRideDataPoints = new HashMap<String, TableInfo.Column>(11);
        _columnsRideDataPoints.put("pk", new TableInfo.Column("pk", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("rideId", new TableInfo.Column("rideId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("elapsedSeconds", new TableInfo.Column("elapsedSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("timestampEpochMs", new TableInfo.Column("timestampEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("power", new TableInfo.Column("power", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("cadence", new TableInfo.Column("cadence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("heartRate", new TableInfo.Column("heartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("targetPower", new TableInfo.Column("targetPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("trainerPower", new TableInfo.Column("trainerPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("pmPower", new TableInfo.Column("pmPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRideDataPoints.put("powerMatchOffset", new TableInfo.Column("powerMatchOffset", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRideDataPoints = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRideDataPoints.add(new TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", Arrays.asList("rideId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRideDataPoints = new HashSet<TableInfo.Index>(1);
        _indicesRideDataPoints.add(new TableInfo.Index("index_ride_data_points_rideId", false, Arrays.asList("rideId"), Arrays.asList("ASC")));
        final TableInfo _infoRideDataPoints = new TableInfo("ride_data_points", _columnsRideDataPoints, _foreignKeysRideDataPoints, _indicesRideDataPoints);
        final TableInfo _existingRideDataPoints = TableInfo.read(db, "ride_data_points");
        if (!_infoRideDataPoints.equals(_existingRideDataPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "ride_data_points(com.evnofen.indore.core.data.RideDataPointEntity).\n"
                  + " Expected:\n" + _infoRideDataPoints + "\n"
                  + " Found:\n" + _existingRideDataPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkouts = new HashMap<String, TableInfo.Column>(7);
        _columnsWorkouts.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("intervalsJson", new TableInfo.Column("intervalsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("totalDuration", new TableInfo.Column("totalDuration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkouts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkouts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkouts = new TableInfo("workouts", _columnsWorkouts, _foreignKeysWorkouts, _indicesWorkouts);
        final TableInfo _existingWorkouts = TableInfo.read(db, "workouts");
        if (!_infoWorkouts.equals(_existingWorkouts)) {
          return new RoomOpenHelper.ValidationResult(false, "workouts(com.evnofen.indore.core.data.WorkoutEntity).\n"
                  + " Expected:\n" + _infoWorkouts + "\n"
                  + " Found:\n" + _existingWorkouts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "97b4ca97df426d0fa4d7101a6ae66179", "97b4ca97df426d0fa4d7101a6ae66179");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides","ride_data_points","workouts");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `rides`");
      _db.execSQL("DELETE FROM `ride_data_points`");
      _db.execSQL("DELETE FROM `workouts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RideDao.class, RideDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkoutDao.class, WorkoutDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RideDao rideDao() {
    if (_rideDao != null) {
      return _rideDao;
    } else {
      synchronized(this) {
        if(_rideDao == null) {
          _rideDao = new RideDao_Impl(this);
        }
        return _rideDao;
      }
    }
  }

  @Override
  public WorkoutDao workoutDao() {
    if (_workoutDao != null) {
      return _workoutDao;
    } else {
      synchronized(this) {
        if(_workoutDao == null) {
          _workoutDao = new WorkoutDao_Impl(this);
        }
        return _workoutDao;
      }
    }
  }
}
