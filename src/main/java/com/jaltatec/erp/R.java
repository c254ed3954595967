package com.jaltatec.erp;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int w_entra = 2130771993;
        public static int w_parpadeo_entra = 2130771994;
        public static int w_parpadeo_sale = 2130771995;
        public static int w_sale = 2130771996;
    }

    public static final class color {
        private color() {}

        public static int aviso = 2131034141;
        public static int ic_launcher_background = 2131034180;
        public static int ic_plato_abajo = 2131034181;
        public static int ic_plato_arriba = 2131034182;
        public static int intro_azul = 2131034183;
        public static int intro_rojo = 2131034184;
        public static int splash_bg = 2131034213;
        public static int w_acento = 2131034222;
        public static int w_borde = 2131034223;
        public static int w_chip = 2131034224;
        public static int w_dorado_bg = 2131034225;
        public static int w_dorado_tx = 2131034226;
        public static int w_espera_bg = 2131034227;
        public static int w_espera_tx = 2131034228;
        public static int w_fondo = 2131034229;
        public static int w_libre_bg = 2131034230;
        public static int w_libre_tx = 2131034231;
        public static int w_llamado_bg = 2131034232;
        public static int w_llamado_tx = 2131034233;
        public static int w_marca = 2131034234;
        public static int w_mio = 2131034235;
        public static int w_nollego_bg = 2131034236;
        public static int w_nollego_tx = 2131034237;
        public static int w_pista = 2131034238;
        public static int w_prioridad_bg = 2131034239;
        public static int w_prioridad_tx = 2131034240;
        public static int w_texto = 2131034241;
        public static int w_texto_tenue = 2131034242;
        public static int w_viajo_bg = 2131034243;
        public static int w_viajo_tx = 2131034244;
        public static int w_vivo = 2131034245;
        public static int wt_acento = 2131034246;
        public static int wt_chip = 2131034247;
        public static int wt_fondo = 2131034248;
        public static int wt_marca = 2131034249;
        public static int wt_pista = 2131034250;
        public static int wt_texto = 2131034251;
        public static int wt_texto_tenue = 2131034252;
    }

    public static final class dimen {
        private dimen() {}

        public static int w_radio = 2131099775;
        public static int w_radio_celda = 2131099776;
    }

    public static final class drawable {
        private drawable() {}

        public static int atajo_despacho = 2131165269;
        public static int atajo_gasoil = 2131165270;
        public static int atajo_secretaria = 2131165271;
        public static int ic_launcher_background = 2131165309;
        public static int ic_launcher_foreground = 2131165310;
        public static int ic_stat_aviso = 2131165311;
        public static int intro_anillo = 2131165313;
        public static int intro_anillo_anim = 2131165314;
        public static int intro_logo = 2131165315;
        public static int splash = 2131165329;
        public static int splash_vacio = 2131165330;
        public static int w_anillo_acento = 2131165334;
        public static int w_anillo_dorado = 2131165335;
        public static int w_anillo_llamado = 2131165336;
        public static int w_chip_dorado = 2131165337;
        public static int w_chip_dorado_mio = 2131165338;
        public static int w_chip_espera = 2131165339;
        public static int w_chip_espera_mio = 2131165340;
        public static int w_chip_libre = 2131165341;
        public static int w_chip_libre_mio = 2131165342;
        public static int w_chip_llamado = 2131165343;
        public static int w_chip_llamado_mio = 2131165344;
        public static int w_chip_llamado_off = 2131165345;
        public static int w_chip_nollego = 2131165346;
        public static int w_chip_nollego_mio = 2131165347;
        public static int w_chip_prioridad = 2131165348;
        public static int w_chip_prioridad_mio = 2131165349;
        public static int w_chip_viajo = 2131165350;
        public static int w_chip_viajo_mio = 2131165351;
        public static int w_fondo_tel = 2131165352;
        public static int w_fondo_widget = 2131165353;
        public static int w_ic_ajustes = 2131165354;
        public static int w_ic_refrescar = 2131165355;
        public static int w_pildora_dorado = 2131165356;
        public static int w_pildora_vivo = 2131165357;
        public static int w_punto_espera = 2131165358;
        public static int w_punto_llamado = 2131165359;
        public static int w_punto_prioridad = 2131165360;
        public static int w_punto_viajo = 2131165361;
        public static int w_vivo_punto = 2131165362;
    }

    public static final class id {
        private id() {}

        public static int c_flip = 2131230790;
        public static int c_num = 2131230791;
        public static int c_num2 = 2131230792;
        public static int fila_root = 2131230816;
        public static int t_an_acento = 2131230888;
        public static int t_an_dorado = 2131230889;
        public static int t_an_llamado = 2131230890;
        public static int t_anillos = 2131230891;
        public static int t_btn_refrescar = 2131230892;
        public static int t_cargando = 2131230893;
        public static int t_crono = 2131230894;
        public static int t_desp = 2131230895;
        public static int t_desp_tx = 2131230896;
        public static int t_elegir = 2131230897;
        public static int t_estado = 2131230898;
        public static int t_logo = 2131230899;
        public static int t_num_rot = 2131230900;
        public static int t_numero = 2131230901;
        public static int t_refrescar = 2131230902;
        public static int t_siguen = 2131230903;
        public static int t_siguen_caja = 2131230904;
        public static int t_siguen_rot = 2131230905;
        public static int t_sub = 2131230906;
        public static int t_titulo = 2131230907;
        public static int t_vivo = 2131230908;
        public static int w_btn_refrescar = 2131230946;
        public static int w_cab = 2131230947;
        public static int w_cargando = 2131230948;
        public static int w_crono = 2131230949;
        public static int w_desp = 2131230950;
        public static int w_desp_tx = 2131230951;
        public static int w_grid = 2131230952;
        public static int w_hora = 2131230953;
        public static int w_l_espera = 2131230954;
        public static int w_l_llamado = 2131230955;
        public static int w_l_llamado_caja = 2131230956;
        public static int w_l_prio = 2131230957;
        public static int w_l_prio_caja = 2131230958;
        public static int w_l_viajo = 2131230959;
        public static int w_logo = 2131230960;
        public static int w_pie = 2131230961;
        public static int w_refrescar = 2131230962;
        public static int w_siguen = 2131230963;
        public static int w_siguen_rot = 2131230964;
        public static int w_titulo = 2131230965;
        public static int w_vapor = 2131230966;
        public static int w_vivo = 2131230967;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_celda_dorado = 2131427373;
        public static int widget_celda_dorado_mio = 2131427374;
        public static int widget_celda_espera = 2131427375;
        public static int widget_celda_espera_mio = 2131427376;
        public static int widget_celda_libre = 2131427377;
        public static int widget_celda_libre_mio = 2131427378;
        public static int widget_celda_llamado = 2131427379;
        public static int widget_celda_llamado_mio = 2131427380;
        public static int widget_celda_nollego = 2131427381;
        public static int widget_celda_nollego_mio = 2131427382;
        public static int widget_celda_prioridad = 2131427383;
        public static int widget_celda_prioridad_mio = 2131427384;
        public static int widget_celda_vacia = 2131427385;
        public static int widget_celda_viajo = 2131427386;
        public static int widget_celda_viajo_mio = 2131427387;
        public static int widget_fila = 2131427388;
        public static int widget_pizarra = 2131427389;
        public static int widget_pizarra_preview = 2131427390;
        public static int widget_turno = 2131427391;
        public static int widget_turno_l = 2131427392;
        public static int widget_turno_m = 2131427393;
        public static int widget_turno_preview = 2131427394;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int atajo_despacho = 2131623965;
        public static int atajo_despacho_largo = 2131623966;
        public static int atajo_gasoil = 2131623967;
        public static int atajo_secretaria = 2131623968;
        public static int canal_despacho = 2131623976;
        public static int custom_url_scheme = 2131623995;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int google_crash_reporting_api_key = 2131624000;
        public static int google_storage_bucket = 2131624001;
        public static int package_name = 2131624003;
        public static int project_id = 2131624004;
        public static int title_activity_main = 2131624007;
        public static int w_desc_pizarra = 2131624008;
        public static int w_desc_turno = 2131624009;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int shortcuts = 2131820546;
        public static int widget_pizarra_info = 2131820547;
        public static int widget_turno_info = 2131820548;
    }
}
