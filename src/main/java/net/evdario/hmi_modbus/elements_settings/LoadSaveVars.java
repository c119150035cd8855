package net.evdario.hmi_modbus.elements_settings;

/**
 * Key names used in saved settings maps and in the project's SQLite tables. Renaming a value
 * changes the stored key, so data saved under the old name is no longer found.
 */
public abstract class LoadSaveVars {  //имена сохраняемых параметров
    //названия таблиц в SQL файле проекта
    public  static final String  SQL_FILE_APPEND="_SQLite.db";
    /**
     * Lists only the common settings, elements and servers tables. The screens, images and spinner
     * entries tables are not in this array.
     */
    public static final String[] SQL_VARS={"common_settings","elements_settings","servers_list"};
    public static final String SQL_COMMON_SETTINGS="common_settings";
    public static final String SQL_ELEMENTS_SETTINGS="elements_settings";
    public static final String SQL_SERVERS_LIST="servers_list";
    public static final String SQL_SCREENS_LIST="screens_list";
    public static final String SQL_IMAGES_LIST="images_list";
    public static final String SQL_SPINNERS_ENTRIES_LIST="spinners_entries_list";  //список эдлементов в элементах выпадающих списков
//имена переменных, которые присваиваются сохраняемым параметрам настроечного hash-массива
    public static final String ID_HASH="id_number";
    public static final String NOT_SHOW_START_WINDOW="not_show_start_window";
    public static final String CURRENT_VERSION_APP="current_version_app";
    public static final String Y="Y";
    public static final String X="X";
    public static final String HEIGHT="height";
    public static final String WIDTH="width";
    /**
     * Holds the element's id from R.
     */
    public static final String R_LAYOUT_ID="rId"; //ID элемента из R
    public static final String PROJECTS_PATH="projects_path";
    public static final String  BACKGROUND_NUM ="background";  //имя параметра, фиксирующего фоновую картинку в hash-массиве
    public static final String  BACKGROUND_COLOR="background_color";  //имя параметра, цвета заливки фона в hash-массиве
    public static final String SCREEN_NUMBER ="screen_number";  //имя номера экрана
    public static final String FILE_NAME="file_name";  //имя файла с проектом
    public static final String FILE_NAME_FOR_RESUME="file_name_for_resume";  //сохраняем имя файла для разных действий
    public static final String ID_SERVER="id_server";  //идентификатор сервера, имя параметра в hashMap
    public static final String  PATH_TO_IMAGE_FILE="path_to_image_file";  //путь к файлу для фонового изображения элемента в ImageItem
    public static final String  PATH_TO_IMAGE_FILE_ON_STATE ="path_to_image_file_on_state";  //путь к файлу для фонового изображения элемента в On state
    public static final String GRAVITY ="gravity";  //имя свойства гравитации для администрирования alignment
    public static final String TEXT_SIZE ="text_size";  //имя свойства размера текста для администрирования
    /**
     * true keeps the element picker panel in place when moving between elements, false does not.
     */
    public static final String  BASE_ELEMENTS_PANEL_STATE="base_elements_panel_state";//сохранение (true)( не сохранение) (false) положения слоя выбора элементов от элемента к элементу
    public static final String TEXT ="text";  //имя свойства, для хранения текста в create
    public static final String TEXT_ON_STATE ="text_on_state";  //имя свойства, для хранения текста в on state
    public static final String IMAGE_CONTENT="image_content"; //имя свойства для хранения контрола для выбора изображения
    public static final String IMAGE_CONTENT_ON_STATE="image_content_on_state"; //имя свойства для хранения контрола для выбора изображения в состоянии on State
    public static final String TEXT_COLOR="color"; //имя свойства для хранения контрола для выбора цвета текста
    public static final String COMM_ADDRESS="address";  //имя коммуникационного адреса в hashmap
    public static final String MODBUS_FUNCTION_CODE="modbus_function_code"; //имя свойства для хранения контрола спиннера с кодом функции кода MODBUS для общения с ведомыми
    public static final String MODBUS_TYPE_REQUEST="modbus_type_request"; //имя свойства для хранения контрола спиннера с кодом типа результата MODBUS для общения с ведомыми
    public static final String MODBUS_WRITE_CONSTANT="modbus_write_constant"; //имя свойства для хранения контрола спиннера с кодом функции кода MODBUS WRITE СONSTANT для отправки в ведомое устройство
    /**
     * Filled by CommonSettings from the request delay preference, which defaults to 10.
     */
    public static final String MODBUS_DELAY_BETWEEN_REQUESTS="modbus_delay_between_requests"; //имя для хранения времени между запросами в настройках
    /**
     * Filled from the timeout preference, which defaults to 1000.
     */
    public static final String MODBUS_TIMEOUT="modbus_timeout";  //имя для хранения проверки на таймаут
    public static final String  ORIENTATION="orientation_screen";  //имя параметра хранения ориентации приложения
    /**
     * The next four keys are also filled by CommonSettings from shared preferences.
     */
    public static final String MODBUS_DEFAULT_PLC_ADDRESS="modbus_default_plc_address";
    public static final String MODBUS_SIZE_GROUP_REQUESTS="modbus_size_group_requests";
    public static final String MAIN_SCALING="main_scaling";
    public static final String LOAD_CONTENT_IMAGES_FROM_SQL ="load_content_images_from_sql";
    public static final String SHOW_NOTIFICATON="show_notification";
    public static final String ACCESS_LOGIN="access_login";
    public static final String ACCESS_PASSWORD="access_password";
    /**
     * Holds the last value read so it can be sent on to another register.
     */
    public static final String MAXIMAL_VALUE="maximal_value";  //значение, считанное по последнему запросу. Для отсылки его в другой регистр.
    public static final String PLC_ADDRESS="address_plc";
    /**
     * The float minimum and maximum set the input range used for scaling.
     */
    public static final String  MAXIMAL_VALUE_FLOAT ="maximal_value_float";  //максимальное значение входного float диапазона
    public static final String  MINIMAL_VALUE_FLOAT ="minimal_value_float";  //минимальное значение входного float диапазона
    public static final String  DECIMAL_PLACES_TO_DISPLAY="decimal_places_to_display";  //число десятичных знаков после запятой для отображения
    public static final String  MAXIMAL_INPUT_VALUE_DOUBLE="maximal_input_value_double";  //максимальное входящее значение
    public static final String  MINIMAL_INPUT_VALUE_DOUBLE="minimal_input_value_double";  //минимальное входящее значение
    public static final String  CONDITION_ALERT_INDEX="condition_alert_index";
    public static final String  CONDITION_VALUE="condition_value";

    public static final String  CONDITION_AFTER_CALCULATING="condition_after_calculating";

    public static final String  ARITHMETICAL_OPERATION="arithmetical_operation";
    public static final String  IS_ALLOWED_WRITE_REQUEST="is_allowed_write_request";
    /**
     * Flag telling whether write operations need a password.
     */
    public static final String  REQUEST_ACCESS_PASSWORD="request_access_password";  //признак, требуется ли пароль для операций записи
    public static final String  PAINT_COLOR="paint_color";  //цвет краски (для рисования), используется в Draw view
    public static final String  CHART_AXIS_COLOR="chart_axis_color";  //цвет осей графика
    public static final String  OFFSET_VALUE_FLOAT="offset_value_float";  //смещение (offset) значения
    public static final String  SCALING_VALUE_FLOAT ="scaling_value_float";  //смещение пересчета значения по входящему диапазону
    public static final String  CHART_NUMBER_X_LABELS ="chart_number_x_labels";  //количество горизонтальных меток на графике
    public static final String  MAXIMAL_VALUE_Y_FOR_CHART="maximal_value_y_for_chart";


}
