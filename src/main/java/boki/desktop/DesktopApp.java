/*
 * Runs the Swing desktop client for a push-to-talk channel. One window lets the user host a local
 * station on this PC or join another station as a guest, then hold a button or Space to talk to
 * everyone or to one chosen member. The constructor builds all widgets and listeners, then defers
 * restoreStation, which reapplies a saved host or guest binding. Each connect() creates a
 * DesktopAudio and a ReconnectingClient, and their callbacks move onto the Swing thread and are
 * dropped once the session counter has moved on. Changes are gated by administrative approval
 * whenever a private-access file exists, and a half-second timer keeps reception muting and
 * participant permissions in step with the current policy.
 */
package boki.desktop;

import boki.local.AdministrativeLockManager;
import boki.local.ConnectionHealth;
import boki.local.Destinations;
import boki.local.DevicePolicy;
import boki.local.DeviceSettings;
import boki.local.LocalStation;
import boki.local.Pairing;
import boki.local.PolicySyncService;
import boki.local.PrivateAccess;
import boki.local.PttEvent;
import boki.local.PttSoundManager;
import boki.local.ReconnectingClient;
import boki.local.Roster;
import boki.local.SoundNotice;
import boki.local.StationBindingManager;
import boki.local.StationCredentials;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.Mixer;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Holds all UI and session state for one application window. Every field is read and written on
 * the Swing thread, except for the few that listener callbacks touch before they hop there.
 */
public final class DesktopApp {
    /**
     * True when the last parsed pairing pointed at an internet server. connect() then encodes the
     * binding with encodeOnline and loads access with privateAccess(true). It is forced to false
     * when connecting to this PC's own station.
     */
    private boolean online;
    /**
     * Port taken from the last parsed pairing. connect() resets it to 45872 when the target is
     * this PC's own station.
     */
    private int remotePort = 45872;
    private final JLabel networkMode = ModernUi.label("●  RED LOCAL   /   SIN INTERNET", 12, ModernUi.ACCENT);
    private final JFrame window = new JFrame("Boki Toki • Windows 0.11.1 • Todos o directo");
    private final JButton healthButton = new JButton("Estado de conexión");
    /**
     * Kept only while the audio-check dialog is shown, so that hideToTray and exit can dispose it.
     * It is cleared right after setVisible returns.
     */
    private AudioCheckDialog audioCheck;
    private ConnectionHealthDialog healthDialog;
    private final JButton checkAudio = new JButton("Probar audio local");
    private final JLabel channelTitle = ModernUi.label("Canal autorizado", 23, ModernUi.TEXT);
    private final JLabel role = ModernUi.label("Elige crear o unirte", 16, ModernUi.ACCENT);
    private final JButton invite = new JButton("Invitar · QR o enlace");
    private JDialog settingsDialog;
    /**
     * Source of truth for the roster, the selected destination id and the last sender. The
     * destination combo is only a mirror that refreshTargets rebuilds from it.
     */
    private final Destinations targets = new Destinations();
    private final JComboBox<Destinations.Choice> destination = new JComboBox<>();
    private final JButton reply = new JButton("Responder al último emisor");
    /**
     * Suppresses the destination listener while refreshTargets empties and refills the combo.
     * Without it, each addItem or setSelectedItem would fire a selection, which releases PTT and
     * calls refreshTargets again.
     */
    private boolean updatingTargets;
    /**
     * Set by the client's transmitting callback. It switches the PTT label and locks destination
     * and reply changes while true.
     */
    private boolean transmitting;
    /**
     * Lets the microphone listener ignore the setSelectedIndex call it makes itself when it undoes
     * a change that was not approved.
     */
    private boolean revertingMicrophone;
    /**
     * Records whether the user is holding PTT. The transmitting callback checks requested() so
     * that a start arriving after the user let go is released instead of opening the microphone.
     */
    private final PttIntent talk = new PttIntent();
    private final JTextField host = new JTextField("127.0.0.1");
    private final JTextField name = new JTextField("Windows");
    private final JTextField code = new JTextField();
    private final JLabel status = new JLabel("Desconectado");
    private final JLabel floor = new JLabel("Canal local • sin Internet");
    private final JComboBox<String> microphone = new JComboBox<>();
    /**
     * The combo has one more entry than this array: index 0 is the system default and index i maps
     * to microphoneDevices[i - 1]. For example, combo index 2 selects microphoneDevices[1].
     */
    private final Mixer.Info[] microphoneDevices = DesktopAudio.inputs();
    private final JLabel microphoneLevel = new JLabel("Micrófono: pendiente de probar");
    private final JProgressBar microphoneMeter = new JProgressBar(0, 100);
    private final JButton start = new JButton("Iniciar estación");
    private final JButton connect = new JButton("Conectar");
    private final JButton disconnect = new JButton("Desconectar");
    private final PttButton ptt = new PttButton();
    private final JPanel memberList = ModernUi.clear(new GridLayout(0, 1, 0, 8));
    private final JLabel memberCount = ModernUi.label("SIN PARTICIPANTES", 11, ModernUi.MUTED);
    /**
     * Non-null only while this PC hosts a station. Button labels, roles and the connect target all
     * branch on it.
     */
    private LocalStation station;
    private JDialog pairingDialog;
    private ParticipantsDialog participantsDialog;
    /**
     * Volatile because the transmitting callback reads it on the client's calling thread before
     * switching to the Swing thread.
     */
    private volatile ReconnectingClient client;
    private DesktopAudio audio;
    /**
     * Per-session mute arbiter wrapping the output's setMuted. It is null when there is no
     * session, and then applyReceptionState returns at once.
     */
    private ReceptionState reception;
    /**
     * Polls every 500 ms so that window visibility and policy-driven reception rules, plus the
     * open participants dialog's permissions, stay current without relying on events.
     */
    private final Timer policyWatch = new Timer(500, event -> {
        applyReceptionState();
        if (participantsDialog != null && participantsDialog.isDisplayable())
            participantsDialog.refreshPermissions();
    });
    /**
     * Current access and policy holder. authorize, authorizeActions and showPolicies load it
     * lazily, and connect, toggleStation and restoreStation replace it.
     */
    private PrivateAccess authorization;
    /**
     * True only while restoreStation runs. It makes toggleStation and connect skip the interactive
     * change approvals when reapplying a saved binding.
     */
    private boolean restoring;
    private PttSoundManager sounds;
    private DesktopTray tray;
    /**
     * The user's own mute choice. Effective muting also depends on policy, connection state and
     * visibility, and ReceptionState combines all of these.
     */
    private boolean receiveMuted;
    /**
     * Makes exit run its teardown once. It is set only after approval succeeds, so a refused exit
     * can be attempted again.
     */
    private boolean exiting;
    private final JCheckBox muteReception = new JCheckBox("Silenciar recepción en esta PC");
    private final JCheckBox closeToTray = new JCheckBox("Al cerrar X, mantener la sesión en la bandeja", true);
    private final JLabel trayHint = new JLabel();
    /**
     * Session counter. connect increments it and captures the new value as a ticket, and
     * disconnectTechnical increments it again. Callbacks compare their ticket with it: if connect
     * took ticket 3 and a disconnect moved it to 4, a late audio error carrying ticket 3 is
     * ignored.
     */
    private volatile long session;
    /**
     * Folder holding preferences.properties, station.password, station.p12 and private-access.txt.
     */
    private final File runtime;
    /**
     * Single-instance guard. It is released in exit and when startup fails.
     */
    private final SingleInstance instance;
    private DesktopPreferences preferences = new DesktopPreferences();
    private final JLabel preferencesHint = new JLabel("Los ajustes se guardan en este equipo.");
    private final JLabel microphoneHint = new JLabel(" ");

    /**
     * Called on the Swing thread from main. It loads preferences, builds the window and a tabbed
     * settings dialog, wires every action, then shows the window and starts the policy timer.
     */
    private DesktopApp(File base, SingleInstance guard) {
        runtime = base;
        instance = guard;
        // On a read failure the defaults are kept but loaded is marked true, so the two-device
        // microphone auto-pick below does not treat this as a first run.
        try { preferences = DesktopPreferences.load(new File(base, "preferences.properties").toPath()); }
        catch (IOException ignored) {
            preferences.loaded = true;
            preferencesHint.setText("No se pudieron leer los ajustes; revisa y vuelve a guardarlos.");
        }
        name.setText(preferences.name);
        receiveMuted = preferences.receiveMuted;
        muteReception.setSelected(receiveMuted);
        closeToTray.setSelected(preferences.closeToTray);
        Color bg = ModernUi.BG, fg = ModernUi.TEXT;
        JPanel root = new JPanel(new BorderLayout(16, 16));
        root.setBackground(bg); root.setBorder(BorderFactory.createEmptyBorder(18, 18, 16, 18));
        JPanel header = new JPanel(new BorderLayout(0, 14)); header.setOpaque(false);
        JPanel brand = new JPanel(new BorderLayout(0, 4)); brand.setOpaque(false);
        JLabel title = new JLabel("Boki Toki"); title.setIcon(new ImageIcon(DesktopTray.image().getScaledInstance(42, 42, Image.SCALE_SMOOTH)));
        title.setIconTextGap(12); title.setFont(ModernUi.font(Font.BOLD, 27)); title.setForeground(fg);
        brand.add(title, BorderLayout.NORTH); brand.add(ModernUi.label("Comunicación privada", 13, ModernUi.MUTED), BorderLayout.SOUTH);
        brand.setPreferredSize(new Dimension(300, brand.getPreferredSize().height)); header.add(brand, BorderLayout.WEST);
        networkMode.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        header.add(networkMode, BorderLayout.EAST);
        // Staging panel: its components are later moved into the settings tabs.
        JPanel center = new JPanel(); center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // These rows are first added to center and later to the settings tabs. A Swing component
        // has only one parent, so each later add moves it.
        JPanel nameRow = row("Tu nombre", name);
        JPanel hostRow = row("IP de la estación", host);
        JPanel codeRow = row("Código de emparejamiento", code);
        center.add(nameRow); center.add(hostRow); center.add(codeRow);
        // Entry 0 stands for the system default and corresponds to an empty microphoneKey.
        microphone.addItem("Predeterminado del sistema");
        for (Mixer.Info info : microphoneDevices) microphone.addItem(info.getName());
        // On a first run (no preferences loaded) with exactly two input devices, the second device
        // becomes the saved choice before the index lookup below.
        if (!preferences.loaded && microphoneDevices.length == 2)
            preferences.microphoneKey = DesktopPreferences.microphoneKey(microphoneDevices[1]);
        // microphoneIndex is negative when the saved device is no longer present. The selection
        // then falls back to index 0 and the hint explains why.
        int savedInput = preferences.microphoneIndex(microphoneDevices);
        microphone.setSelectedIndex(Math.max(0,savedInput));
        if (savedInput < 0) microphoneHint.setText("Micrófono guardado no disponible; se usará el predeterminado.");
        microphoneHint.setToolTipText(microphoneHint.getText());
        microphone.addActionListener(e -> {
            // The comparison is against the saved choice, not the combo's previous index. Any real
            // change needs audio.changeSettings approval, with detail "microphone:default" or the
            // device key. A refusal puts the saved index back under the revertingMicrophone flag.
            int selected = microphone.getSelectedIndex();
            if (revertingMicrophone) return;
            int previous = Math.max(0,preferences.microphoneIndex(microphoneDevices));
            if (selected != previous && !authorize("audio.changeSettings", "microphone:" + (selected <= 0 ? "default" : DesktopPreferences.microphoneKey(microphoneDevices[selected - 1])))) {
                revertingMicrophone = true;
                microphone.setSelectedIndex(previous);
                revertingMicrophone = false;
                return;
            }
            // Index 0 is stored as an empty key, meaning the system default.
            preferences.microphoneKey = selected <= 0 ? ""
                    : DesktopPreferences.microphoneKey(microphoneDevices[selected - 1]);
            microphoneHint.setText(" ");
            savePreferences();
        });
        // The name is saved when its field loses focus. savePreferences keeps the last valid name
        // if the typed one fails Roster.validName.
        name.addFocusListener(new FocusAdapter() { @Override public void focusLost(FocusEvent event) { savePreferences(); } });
        JPanel micRow = ModernUi.clear(new BorderLayout(12, 6)); micRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        micRow.add(ModernUi.label("Micrófono de entrada", 13, ModernUi.TEXT), BorderLayout.WEST);
        micRow.add(microphone, BorderLayout.CENTER); center.add(micRow); center.add(microphoneHint);
        JPanel actions = ModernUi.clear(new GridLayout(0, 1, 0, 8));
        actions.add(start); actions.add(connect); actions.add(disconnect);
        JButton copyCode = new JButton("Copiar código de estación");
        // Copies the pairing code only while this PC hosts a station; otherwise the click does
        // nothing.
        copyCode.addActionListener(e -> { if (station != null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(station.pairingCode), null); });
        center.add(copyCode);
        invite.addActionListener(e -> showQr()); actions.add(invite);
        JButton members = new JButton("Participantes"); members.addActionListener(e -> showParticipants()); actions.add(members);
        JButton channels = new JButton("Canales autorizados"); channels.addActionListener(e -> showChannels()); actions.add(channels);
        JButton policy = new JButton("Políticas y sonidos"); policy.addActionListener(e -> showPolicies()); actions.add(policy);
        // Releases PTT, replaces any open health dialog, and passes suppliers that the dialog
        // calls each time it reads state. With no client it shows idle health, and reception
        // counts as muted when no ReceptionState exists.
        JButton settings = new JButton("Ajustes"); settings.addActionListener(e -> showSettings()); actions.add(settings); actions.add(healthButton); healthButton.addActionListener(e -> { release(); if (healthDialog != null) healthDialog.dispose(); healthDialog = new ConnectionHealthDialog(window, () -> client == null ? ConnectionHealth.idle() : client.health(), () -> reception == null || reception.muted(), () -> station != null, () -> online); healthDialog.setVisible(true); });
        actions.add(checkAudio);
        checkAudio.addActionListener(e -> {
            // Audio checking is allowed only with no client, which matches the enablement set in
            // updateTray. The dialog gets the combo's setSelectedIndex, so any device it picks
            // goes through the approving microphone listener.
            if (client != null) return;
            release();
            audioCheck = new AudioCheckDialog(window, microphoneDevices,
                microphone.getSelectedIndex(), microphone::setSelectedIndex, () -> receiveMuted);
            audioCheck.setVisible(true); audioCheck = null;
        });
        root.add(header, BorderLayout.NORTH);
        JPanel side = ModernUi.clear(new BorderLayout(0,18)); side.setPreferredSize(new Dimension(184,460));
        side.add(ModernUi.label("TU ESPACIO", 11, ModernUi.MUTED), BorderLayout.NORTH); side.add(actions, BorderLayout.CENTER);
        JPanel leftShell = ModernUi.clear(new BorderLayout());
        JScrollPane leftScroll = new JScrollPane(side); ModernUi.scroll(leftScroll);
        leftScroll.setPreferredSize(new Dimension(190,480));
        leftShell.add(leftScroll, BorderLayout.CENTER); leftShell.add(ModernUi.label("BOKI TOKI  /  0.11.1", 11, ModernUi.MUTED), BorderLayout.SOUTH);
        root.add(leftShell, BorderLayout.WEST);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0)); footer.setOpaque(false);
        JButton trayButton = new JButton("Enviar a bandeja");
        JButton exitButton = new JButton("Salir por completo");
        trayButton.addActionListener(e -> hideToTray());
        exitButton.addActionListener(e -> exit());
        muteReception.addActionListener(e -> setReceiveMuted(muteReception.isSelected()));
        muteReception.setOpaque(false); muteReception.setForeground(fg);
        footer.add(trayButton); footer.add(muteReception); footer.add(exitButton);
        JButton activation = new JButton("Activación privada"); ModernUi.button(activation, false); footer.add(activation);
        // Activation changes are refused while a station or client is active. The callback checks
        // this again because that state may change while the dialog is open, then fills host,
        // code, mode and port from the pairing and connects.
        activation.addActionListener(e -> {
            release();
            if (client != null || station != null) {
                status.setText("Desconecta y detén la estación antes de cambiar su activación."); return;
            }
            PrivateAccessDialog.show(window, runtime.toPath(), name.getText(), value -> {
                if (client != null || station != null) return;
                try { Pairing pairing = Pairing.parse(value); host.setText(pairing.host); code.setText(pairing.code); online = pairing.online; remotePort = pairing.port; connect(); }
                catch (Exception error) { status.setText(error.getMessage()); }
            });
        });
        center.add(closeToTray);
        closeToTray.addActionListener(e -> { preferences.closeToTray = closeToTray.isSelected(); savePreferences(); });
        JButton save = new JButton("Guardar ajustes"); save.addActionListener(e -> savePreferences()); center.add(save);
        JButton updates = new JButton("Buscar actualizaciones"); ModernUi.button(updates, false); center.add(updates);
        // The notice object is not stored; the button is handed to it.
        new UpdateNotice(window, updates);
        center.add(preferencesHint);
        center.add(Box.createVerticalStrut(12));
        // The LAN addresses are collected once, when the window is built.
        JTextArea network = new JTextArea("Direcciones de esta PC: " + addresses()
            + "\nPuerto TCP: 45872. Ambos equipos deben estar en la misma red.\nComparte el código solo con participantes autorizados.\nAudio Opus offline. Usa auriculares para evitar acoples.");
        network.setEditable(false); network.setLineWrap(true); network.setWrapStyleWord(true); network.setOpaque(false);
        network.setForeground(ModernUi.MUTED); network.setFont(ModernUi.font(Font.PLAIN, 12)); network.setRows(5);
        center.add(network);
        // BoxLayout on the Y axis lines up mixed components only if they share an alignment, so
        // all children are set to left alignment.
        for (Component component : center.getComponents())
            if (component instanceof JComponent) ((JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
        center.setBackground(ModernUi.SURFACE);
        for (JTextField field : new JTextField[]{name, host, code}) ModernUi.field(field);
        ModernUi.combo(microphone); ModernUi.checkbox(closeToTray); ModernUi.checkbox(muteReception);
        preferencesHint.setForeground(ModernUi.MUTED); microphoneHint.setForeground(ModernUi.ACCENT);
        // The second argument is true only for connect and invite, which marks them as the
        // highlighted buttons.
        for (JButton button : new JButton[]{start, connect, disconnect, invite, members, policy, settings, copyCode,
                save, trayButton, exitButton, reply, checkAudio, healthButton})
            ModernUi.button(button, button == connect || button == invite);
        // Built once and reused. HIDE_ON_CLOSE keeps it, and its moved components, alive between
        // openings.
        settingsDialog = new JDialog(window, "Configuración · Boki Toki", false);
        JTabbedPane tabs = new JTabbedPane(); ModernUi.tabs(tabs);
        JPanel general = ModernUi.clear(null), audioTab = ModernUi.clear(null), connections = ModernUi.clear(null), security = ModernUi.clear(null);
        for (JPanel tab : new JPanel[]{general, audioTab, connections, security}) {
            tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
            tab.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        }
        // These components leave center here. center itself is never added to the window.
        general.add(nameRow); general.add(closeToTray); general.add(save); general.add(updates); general.add(preferencesHint); general.add(trayButton); general.add(exitButton);
        audioTab.add(ModernUi.label("Entrada de voz", 22, fg)); audioTab.add(Box.createVerticalStrut(18)); audioTab.add(micRow); audioTab.add(microphoneHint);
        JButton testAudio = new JButton("Probar micrófono y altavoz"); ModernUi.button(testAudio, false);
        testAudio.addActionListener(e -> checkAudio.doClick()); audioTab.add(testAudio);
        connections.add(hostRow); connections.add(codeRow); connections.add(copyCode); connections.add(network);
        security.add(ModernUi.label("Acceso privado", 22, fg)); security.add(Box.createVerticalStrut(16)); security.add(activation);
        JButton permissions = new JButton("Ver permisos y sonidos autorizados"); ModernUi.button(permissions, false);
        permissions.addActionListener(e -> showPolicies()); security.add(permissions);
        String[] tabTitles = {"General", "Audio y PTT", "Conexiones", "Seguridad"};
        JPanel[] tabPanels = {general, audioTab, connections, security};
        // Each tab's children are snapshotted before removeAll and then added back with a 10-pixel
        // strut after each one. For example, General's seven children become fourteen components.
        for (int i = 0; i < tabPanels.length; i++) {
            Component[] children = tabPanels[i].getComponents();
            tabPanels[i].removeAll();
            for (Component child : children) {
                if (child instanceof JComponent) ((JComponent) child).setAlignmentX(Component.LEFT_ALIGNMENT);
                tabPanels[i].add(child);
                tabPanels[i].add(Box.createVerticalStrut(10));
            }
            JScrollPane tabScroll = new JScrollPane(tabPanels[i]); ModernUi.scroll(tabScroll);
            tabs.addTab(tabTitles[i], tabScroll);
        }
        settingsDialog.setContentPane(tabs);
        settingsDialog.setSize(760, 480);
        settingsDialog.setMinimumSize(new Dimension(540, 320));
        settingsDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        // The main area is a side card with channel title, count, role and member list, next to a
        // card holding the floor status, destination picker, PTT button and microphone meter.
        JPanel pttPanel = ModernUi.card(new BorderLayout(0,14));
        JPanel sidePanel = ModernUi.card(new BorderLayout(0,20)); sidePanel.setPreferredSize(new Dimension(214,400));
        JPanel people = ModernUi.clear(new GridLayout(0,1,0,10)); people.add(ModernUi.label("TU CANAL", 11, ModernUi.MUTED));
        channelTitle.setFont(ModernUi.font(Font.BOLD,18)); people.add(channelTitle); people.add(ModernUi.label("Participantes autorizados", 12, ModernUi.MUTED)); people.add(memberCount); sidePanel.add(people, BorderLayout.NORTH);
        people.add(role);
        JPanel membersHost = ModernUi.clear(new BorderLayout()); membersHost.add(memberList, BorderLayout.NORTH);
        JScrollPane membersScroll = new JScrollPane(membersHost); ModernUi.scroll(membersScroll); sidePanel.add(membersScroll, BorderLayout.CENTER);
        JTextArea hint = new JTextArea("Habla a todos o elige una persona.\n\nEl turno queda libre al soltar.");
        hint.setLineWrap(true); hint.setWrapStyleWord(true); hint.setEditable(false); hint.setOpaque(false); hint.setForeground(ModernUi.MUTED);
        hint.setFont(ModernUi.font(Font.PLAIN,13)); sidePanel.add(hint, BorderLayout.SOUTH);
        JPanel talk = ModernUi.clear(new BorderLayout(18, 0));
        talk.add(sidePanel, BorderLayout.WEST);
        talk.add(pttPanel, BorderLayout.CENTER); root.add(talk, BorderLayout.CENTER);
        JPanel state = ModernUi.clear(new GridLayout(2, 1, 0, 8));
        status.setForeground(fg); status.setFont(ModernUi.font(Font.PLAIN, 13));
        // Floor text comes from the client's state callback. Disabling HTML keeps received text
        // from being rendered as markup.
        floor.setForeground(ModernUi.GREEN); floor.setFont(ModernUi.font(Font.BOLD, 14)); floor.putClientProperty("html.disable", Boolean.TRUE);
        state.add(ModernUi.label("PULSAR PARA HABLAR", 11, ModernUi.MUTED)); state.add(floor);
        JPanel destinationBox = new JPanel(new BorderLayout(10,8)); destinationBox.setOpaque(false);
        JLabel dLabel = new JLabel("HABLAR A"); dLabel.setForeground(ModernUi.MUTED); destinationBox.add(dLabel, BorderLayout.NORTH);
        destination.setPreferredSize(new Dimension(200,46)); ModernUi.combo(destination); destinationBox.add(destination, BorderLayout.CENTER);
        destinationBox.add(reply, BorderLayout.SOUTH);
        JPanel control = new JPanel(new BorderLayout(0,18)); control.setOpaque(false); control.add(state, BorderLayout.NORTH); control.add(destinationBox, BorderLayout.SOUTH); pttPanel.add(control, BorderLayout.NORTH);
        // Ignored while refreshTargets refills the combo or when nothing is selected. Picking a
        // destination first releases PTT, so a transmission never switches target mid-stream.
        destination.addActionListener(e -> { if (updatingTargets || destination.getSelectedItem() == null) return; release(); targets.select(((Destinations.Choice) destination.getSelectedItem()).id); refreshTargets(); });
        // Reply is acted on only when targets allows it. It releases PTT and selects the last
        // sender.
        reply.addActionListener(e -> { if (targets.canReply()) { release(); targets.select(targets.lastSender); refreshTargets(); } });
        pttPanel.add(ptt, BorderLayout.CENTER);
        JPanel meterBox = new JPanel(new BorderLayout(0,7)); meterBox.setOpaque(false);
        microphoneMeter.setPreferredSize(new Dimension(100,5)); microphoneMeter.setForeground(ModernUi.ACCENT); microphoneMeter.setBackground(ModernUi.RAISED); microphoneMeter.setBorderPainted(false);
        microphoneLevel.setForeground(ModernUi.MUTED); meterBox.add(microphoneLevel, BorderLayout.NORTH);
        meterBox.add(microphoneMeter, BorderLayout.CENTER); meterBox.add(ModernUi.label("Mantén el botón o Espacio · suelta para escuchar", 11, ModernUi.MUTED), BorderLayout.SOUTH);
        pttPanel.add(meterBox, BorderLayout.SOUTH);
        JPanel bottom = new JPanel(new BorderLayout(0, 8)); bottom.setOpaque(false);
        bottom.add(footer, BorderLayout.NORTH);
        JPanel statusBlock = ModernUi.clear(new GridLayout(0, 1, 0, 5));
        statusBlock.add(status);
        trayHint.setForeground(ModernUi.MUTED); trayHint.setFont(ModernUi.font(Font.PLAIN, 11)); statusBlock.add(trayHint);
        bottom.add(statusBlock, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);
        // PTT and Disconnect begin disabled, because refreshTargets and updateTray enable them
        // only once a client exists.
        ptt.setEnabled(false); disconnect.setEnabled(false);
        // While hosting, the same button stops the station. Otherwise, when idle, the dialog
        // collects a name (only typedName is used), starts the station, and connects this PC's own
        // voice if the station came up.
        start.addActionListener(e -> {
            if (station != null) { toggleStation(); return; }
            if (client != null) return;
            ConnectionDialog.show(window, true, name.getText(), (typedName, typedHost, typedCode, port, online) -> {
                if (client != null || station != null) return;
                name.setText(typedName); toggleStation(); if (station != null) connect();
            });
        });
        connect.addActionListener(e -> {
            if (client != null) return;
            // While hosting, connecting targets loopback with the station's own pairing code.
            if (station != null) { host.setText("127.0.0.1"); code.setText(station.pairingCode); connect(); return; }
            // As a guest, the enrollment dialog returns a name and a pairing string. The callback
            // re-checks idleness before applying them and connecting.
            new EnrollmentDialog(window, runtime.toPath(), name.getText(), (enrolledName, value) -> {
                if (client != null || station != null) return;
                try {
                    Pairing pairing = Pairing.parse(value); name.setText(enrolledName); host.setText(pairing.host);
                    code.setText(pairing.code); remotePort = pairing.port; online = pairing.online; connect();
                } catch (Exception error) { status.setText(error.getMessage()); }
            }).setVisible(true);
        });
        disconnect.addActionListener(e -> disconnect());
        // Only a left press starts talking, but any release or the pointer leaving the button ends
        // it, so dragging off the button cannot leave the channel held.
        ptt.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) { if (SwingUtilities.isLeftMouseButton(event)) press(); }
            @Override public void mouseReleased(MouseEvent event) { release(); }
            @Override public void mouseExited(MouseEvent event) { release(); }
        });
        // Space is bound only while the PTT button has focus. The focus-loss and window-focus
        // listeners below release in case the key-up goes elsewhere.
        ptt.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("pressed SPACE"), "talk");
        ptt.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("released SPACE"), "stop");
        ptt.getActionMap().put("talk", new AbstractAction() { @Override public void actionPerformed(ActionEvent event) { press(); } });
        ptt.getActionMap().put("stop", new AbstractAction() { @Override public void actionPerformed(ActionEvent event) { release(); } });
        ptt.addFocusListener(new FocusAdapter() { @Override public void focusLost(FocusEvent event) { release(); } });
        window.addWindowFocusListener(new WindowAdapter() { @Override public void windowLostFocus(WindowEvent event) { release(); } });
        window.addWindowListener(new WindowAdapter() {
            // With DO_NOTHING_ON_CLOSE the window stays unless hideToTray or exit acts. If exit is
            // refused approval, the window simply stays open.
            @Override public void windowClosing(WindowEvent event) { if (tray != null && closeToTray.isSelected()) hideToTray(); else exit(); }
            @Override public void windowIconified(WindowEvent event) {
                // Minimizing hides to the tray when one exists. Otherwise it releases PTT and
                // re-evaluates reception, since iconified counts as background.
                if (tray != null) hideToTray(); else { release(); applyReceptionState(); }
            }
            @Override public void windowDeiconified(WindowEvent event) { applyReceptionState(); }
        });
        window.addWindowStateListener(event -> applyReceptionState());
        // If the tray cannot be created, every tray-dependent control is disabled and closing the
        // window exits.
        try {
            tray = new DesktopTray(this::showWindow, this::showQr, this::setReceiveMuted, this::disconnect, this::exit);
            trayHint.setText("Bandeja activa · doble clic en el icono para abrir · clic derecho para opciones");
        } catch (Exception ignored) {
            closeToTray.setSelected(false); closeToTray.setEnabled(false); trayButton.setEnabled(false);
            trayHint.setText("Bandeja no disponible: la ventana seguirá accesible en la barra de tareas");
        }
        // Any change of status or floor text is pushed to the tray tooltip through updateTray.
        status.addPropertyChangeListener("text", event -> updateTray());
        floor.addPropertyChangeListener("text", event -> updateTray());
        window.setIconImage(DesktopTray.image());
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.setContentPane(root);
        window.setMinimumSize(new Dimension(960, 680));
        // The size is clamped to the usable screen minus 24 pixels. On 1366×728 bounds this gives
        // min(1160, 1342) × min(810, 704) = 1160 × 704.
        Rectangle maximumWindowBounds =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setSize(Math.min(1160, maximumWindowBounds.width - 24),
            Math.min(810, maximumWindowBounds.height - 24));
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        updateTray();
        refreshTargets();
        policyWatch.start();
        // Deferred so that the saved binding is restored only after the window is visible and the
        // first state has been painted.
        SwingUtilities.invokeLater(this::restoreStation);
    }

    /**
     * talk.press receives whether sending is possible (ready client and an available target). The
     * client is asked to press for the selected destination id only when talk.press returns true.
     */
    private void press() { if (talk.press(client != null && client.isReady() && targets.available())) client.press(targets.selected); }
    /**
     * Can be called repeatedly and with no session. It clears the intent, ends the client's turn
     * and stops local capture.
     */
    private void release() { talk.release(); if (client != null) client.release(); if (audio != null) audio.stop(); }

    /**
     * Rebuilds every target-dependent widget from targets, client readiness, transmitting and
     * authorization. Every roster, selection, sender, policy or connection change calls it.
     */
    private void refreshTargets() {
        updatingTargets = true;
        destination.removeAllItems();
        for (Destinations.Choice choice : targets.choices()) {
            destination.addItem(choice);
            if (choice.id == targets.selected) destination.setSelectedItem(choice);
        }
        updatingTargets = false;
        boolean ready = client != null && client.isReady();
        // The destination and reply controls are locked while transmitting, so the target cannot
        // change mid-turn.
        destination.setEnabled(ready && !transmitting);
        reply.setEnabled(ready && !transmitting && targets.canReply());
        reply.setVisible(targets.canReply());
        // PTT is enabled only with a ready client, an available target, and an authorization that
        // may transmit to that target. A null authorization keeps it disabled.
        ptt.setEnabled(ready && targets.available() && authorization != null && authorization.canTransmit(targets.selected));
        ptt.setText(transmitting ? "TRANSMITIENDO · SUELTA PARA TERMINAR" : "MANTÉN PARA HABLAR");
        ptt.transmitting(transmitting);
        // The unavailable label is chosen in order: "SIN CONEXIÓN" when not ready, "SOLO ESCUCHA"
        // when ready but transmission to the target is denied, otherwise "SIN DESTINO".
        ptt.unavailable(ready ? (authorization != null && !authorization.canTransmit(targets.selected) ? "SOLO ESCUCHA" : "SIN DESTINO") : "SIN CONEXIÓN");
        channelTitle.setText(authorization == null ? "Canal autorizado" : authorization.policy().text("channel.name", "Canal autorizado"));
        channelTitle.putClientProperty("html.disable", Boolean.TRUE);
        channelTitle.setToolTipText(channelTitle.getText());
        // The count is blanked unless policy permits connectedUsers or no authorization is loaded.
        // For example, three members show "3 PARTICIPANTES".
        memberCount.setText(authorization == null || authorization.permits("visibility.connectedUsers")
            ? (targets.roster.members.isEmpty() ? "SIN PARTICIPANTES" : targets.roster.members.size() + " PARTICIPANTES") : "");
        memberList.removeAll();
        if (authorization != null && authorization.permits("visibility.participants")) {
            for (Map.Entry<Integer,String> member : targets.roster.members.entrySet()) {
                // This device's own entry is tagged as the user; every other entry shows its
                // numeric id after the name.
                JLabel row = ModernUi.label("●  " + member.getValue() + (member.getKey() == targets.roster.self ? " · tú" : "  #" + member.getKey()), 13, ModernUi.TEXT);
                row.putClientProperty("html.disable", Boolean.TRUE); row.setToolTipText(row.getText());
                row.setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10)); row.setOpaque(true); row.setBackground(ModernUi.RAISED); memberList.add(row);
            }
        }
        // The placeholder is added whenever the roster is empty, even if the list is then hidden
        // by policy.
        if (targets.roster.members.isEmpty()) memberList.add(ModernUi.label("Conecta para ver tu equipo", 12, ModernUi.MUTED));
        memberList.setVisible(authorization == null || authorization.permits("visibility.participants"));
        memberCount.setVisible(authorization == null || authorization.permits("visibility.connectedUsers"));
        memberList.revalidate(); memberList.repaint();
        destination.setToolTipText(targets.label()); ptt.setToolTipText("Hablar a: " + targets.label());
        ptt.getAccessibleContext().setAccessibleName("Mantén para hablar a " + targets.label());
    }

    private void showSettings() { release(); settingsDialog.setLocationRelativeTo(window); settingsDialog.setVisible(true); settingsDialog.toFront(); }
    /**
     * Can be called from the tray. It un-hides and de-iconifies the window, then re-evaluates
     * reception since the window is now in the foreground.
     */
    private void showWindow() { window.setVisible(true); window.setExtendedState(Frame.NORMAL); applyReceptionState(); window.toFront(); window.requestFocus(); }
    /**
     * Requires visibility.participants. An existing dialog is reused while it is displayable and
     * is shown only if refreshPermissions returns true.
     */
    private void showParticipants() {
        if (authorization == null || !authorization.permits("visibility.participants")) {
            status.setText("Lista de participantes bloqueada por la administración"); return;
        }
        if (participantsDialog == null || !participantsDialog.isDisplayable())
            participantsDialog = new ParticipantsDialog(window, () -> station, operation ->
                authorization != null && authorization.permits(operation));
        if (participantsDialog.refreshPermissions()) { participantsDialog.setVisible(true); participantsDialog.toFront(); }
    }
    /**
     * Brings the window forward first, because the tray can call this. A previous QR dialog is
     * disposed before a new one is shown.
     */
    private void showQr() {
        showWindow(); if (station == null) { status.setText("Primero elige Crear una estación"); return; }
        try { if (pairingDialog != null) pairingDialog.dispose(); pairingDialog = PairingQr.show(window, station.pairingCode); }
        catch (Exception error) { status.setText("QR: " + error.getMessage()); }
    }
    /**
     * Closes transient dialogs and releases PTT. Without a tray it only minimizes. With a tray it
     * also closes pairing, participants and settings dialogs and hides the window, then
     * re-evaluates reception under background rules.
     */
    private void hideToTray() {
        if (healthDialog != null) { healthDialog.dispose(); healthDialog = null; }
        if (audioCheck != null) audioCheck.dispose();
        release();
        if (tray == null) { window.setExtendedState(Frame.ICONIFIED); applyReceptionState(); return; }
        if (pairingDialog != null) { pairingDialog.dispose(); pairingDialog = null; }
        if (participantsDialog != null) { participantsDialog.dispose(); participantsDialog = null; }
        if (settingsDialog != null) settingsDialog.setVisible(false);
        window.setVisible(false); applyReceptionState(); updateTray();
    }
    /**
     * Approval is asked only when the value actually changes. A refusal puts the checkbox back to
     * the current state. Both the footer checkbox and the tray call this.
     */
    private void setReceiveMuted(boolean mute) {
        if (mute != receiveMuted && !authorize("audio.mute", Boolean.toString(mute))) {
            muteReception.setSelected(receiveMuted); return;
        }
        receiveMuted = mute;
        muteReception.setSelected(mute);
        applyReceptionState();
        updateTray();
        preferences.receiveMuted = mute;
        savePreferences();
    }
    /**
     * An invalid name is not stored, but the rest of the preferences are still written, and the
     * hint reports which case happened.
     */
    private void savePreferences() {
        boolean validName = Roster.validName(name.getText());
        if (validName) preferences.name = name.getText().trim();
        try {
            preferences.save(new File(runtime, "preferences.properties").toPath());
            preferencesHint.setText(validName
                ? "Ajustes guardados en este equipo."
                : "Nombre inválido: se conserva el último nombre guardado (1–40 caracteres).");
        } catch (IOException ignored) {
            preferencesHint.setText("No se pudieron guardar los ajustes; puedes seguir usando la sesión.");
        }
    }
    /**
     * Besides refreshing the tray, this is the central place where session buttons get their
     * labels and enablement from station and client state.
     */
    private void updateTray() {
        applyReceptionState();
        healthButton.setEnabled(client != null);
        checkAudio.setEnabled(client == null);
        checkAudio.setToolTipText(client == null
            ? "Comprueba micrófono y altavoz sin enviar audio"
            : "Desconecta tu voz para comprobar el audio local");
        start.setText(station != null ? "Detener estación" : "Crear una estación");
        // Start stays usable to stop a running station, or to create one when no client is active.
        start.setEnabled(station != null || client == null);
        connect.setText(station != null ? "Conectar mi voz" : "Unirme a una estación");
        connect.setEnabled(client == null);
        disconnect.setText(station != null ? "Desconectar mi voz" : "Desconectar");
        disconnect.setEnabled(client != null);
        invite.setEnabled(station != null); host.setEnabled(client == null && station == null); code.setEnabled(client == null && station == null);
        role.setText(station != null ? "ESTACIÓN · esta PC" : client != null ? "INVITADO · otra estación" : "Elige crear o unirte");
        if (tray != null) tray.update(station != null, client != null,
            client != null && client.isReady() ? floor.getText() : status.getText(), muteReception.isSelected());
    }
    /**
     * With an active client or station, exit also needs station.disconnect approval. Teardown
     * order is dialogs, preferences, client session, station, tray, timer, window, and finally the
     * instance guard.
     */
    private void exit() {
        if (exiting) return;
        if (!authorizeActions(client == null && station == null ? new String[][]{{"app.deactivate","exit"}}
            : new String[][]{{"app.deactivate","exit"},{"station.disconnect","disconnect"}})) return;
        exiting = true;
        if (healthDialog != null) { healthDialog.dispose(); healthDialog = null; }
        if (audioCheck != null) audioCheck.dispose();
        savePreferences();
        disconnectTechnical();
        if (pairingDialog != null) pairingDialog.dispose();
        if (station != null) { station.close(); station = null; }
        if (participantsDialog != null) participantsDialog.dispose();
        if (settingsDialog != null) settingsDialog.dispose();
        if (tray != null) { tray.close(); tray = null; }
        policyWatch.stop();
        window.dispose(); instance.close();
    }

    /**
     * Label-plus-field row. The maximum height of 48 stops BoxLayout from stretching it
     * vertically.
     */
    private JPanel row(String title, JTextField field) {
        JPanel row = new JPanel(new BorderLayout(12, 6));
        row.setBorder(BorderFactory.createEmptyBorder(0,0,8,0)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE,48));
        JLabel label = new JLabel(title); label.setPreferredSize(new Dimension(190,30)); row.setOpaque(false);
        label.setForeground(ModernUi.TEXT); label.setFont(ModernUi.font(Font.PLAIN, 13));
        row.add(label, BorderLayout.WEST); row.add(field, BorderLayout.CENTER); return row;
    }

    /**
     * Stopping needs station.disconnect approval and ends this PC's own client session first.
     * Starting reads the keystore password, loads the PKCS12 key under alias "boki", checks the
     * host binding, asks for change approval unless restoring or bound, starts on port 45872 and
     * saves the host binding.
     */
    private void toggleStation() {
        if (station != null) {
            if (!authorize("station.disconnect", "disconnect")) return;
            if (pairingDialog != null) { pairingDialog.dispose(); pairingDialog = null; }
            disconnectTechnical(); station.close(); station = null; start.setText("Iniciar estación"); code.setText("");
            updateTray(); return;
        }
        try {
            // The password file is trimmed, so a trailing newline is not part of the password. The
            // char array is zeroed in the finally block even when loading fails.
            char[] password = new String(Files.readAllBytes(new File(runtime, "station.password").toPath()), StandardCharsets.UTF_8).trim().toCharArray();
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream input = new FileInputStream(new File(runtime, "station.p12"))) { keys.load(input, password); }
                StationCredentials identity = new StationCredentials((PrivateKey) keys.getKey("boki", password),
                        new X509Certificate[]{(X509Certificate) keys.getCertificate("boki")});
                authorization = privateAccess(false);
                // An empty pairing with true marks a host binding. check runs before the station
                // exists, so a binding that is not allowed stops the start through an exception.
                new StationBindingManager(runtime.toPath()).check(authorization, "", true);
                // Interactive approval is skipped while restoring, and also when policy sets
                // binding.required.
                if (!restoring && !authorization.policy().flag("binding.required", false)
                        && !authorizeActions(new String[][]{{"station.change","HOST"},{"connection.changeMode","HOST"}}))
                    return;
                station = LocalStation.protectedStation(identity, 45872, authorization);
                new StationBindingManager(runtime.toPath()).save("", true);
            } finally { Arrays.fill(password, '\0'); }
            code.setText(station.pairingCode); host.setText("127.0.0.1"); start.setText("Detener estación");
            status.setText("Estación iniciada. Conecta Windows y luego Android con la IP de esta PC.");
        } catch (Exception error) {
            status.setText("No se pudo iniciar: " + error.getMessage());
        }
    }

    /**
     * Does nothing if a client exists. It verifies access and the binding, validates the name,
     * resets session state, builds audio, sounds and the client listener, stores the client and
     * only then starts connecting.
     */
    private void connect() {
        if (client != null) return;
        // This PC's own station is always reached over the LAN on the fixed port, whatever the
        // last pairing said.
        if (station != null) { online = false; remotePort = 45872; }
        PrivateAccess access;
        try {
            access = privateAccess(online);
            authorization = access;
            // The device's own identity is verified before any network work. A failure lands in
            // the catch below and blocks the connection.
            access.verify(access.own, false);
            if (station == null) {
                // The binding string combines host, code and, for online mode, the port. Changing
                // any of them counts as a station, server and mode change that needs approval.
                String current = online ? Pairing.encodeOnline(host.getText().trim(), remotePort, code.getText().trim())
                    : Pairing.encode(host.getText().trim(), code.getText().trim());
                new StationBindingManager(runtime.toPath()).check(access, current, false);
                if (!restoring && !access.policy().flag("binding.required", false)
                        && !authorizeActions(new String[][]{{"station.change", current},
                            {"connection.changeServer", current},{"connection.changeMode", current}}))
                    return;
                new StationBindingManager(runtime.toPath()).save(current, false);
            }
        } catch (Exception error) { status.setText("Acceso bloqueado: " + error.getMessage()); return; }
        networkMode.setText(online ? "●  INTERNET   /   SERVIDOR PRIVADO" : "●  RED LOCAL   /   SIN INTERNET");
        // The name is checked after access has been verified and before any session state changes.
        if (!Roster.validName(name.getText())) { status.setText("Escribe un nombre de 1 a 40 caracteres, sin saltos de línea."); return; }
        savePreferences();
        name.setEnabled(false);
        // Roster, transmitting flag and PTT intent are reset so that nothing from a previous
        // session carries over.
        targets.newSession(); transmitting = false; talk.release();
        // Callbacks from an older session are ignored once the ticket no longer matches.
        final long ticket = ++session;
        connect.setEnabled(false); disconnect.setEnabled(true);
        status.setText("Conectando y verificando estación…");
        microphone.setEnabled(false);
        // Index 0 passes null, which asks DesktopAudio for the system default input.
        Mixer.Info microphoneInput = microphone.getSelectedIndex() == 0 ? null
            : microphoneDevices[microphone.getSelectedIndex() - 1];
        // Audio errors end the whole session on the Swing thread, but only if this session is
        // still the current one.
        audio = new DesktopAudio(error -> SwingUtilities.invokeLater(() -> {
            if (ticket != session) return;
            disconnectTechnical(); status.setText(error);
        }), microphoneInput, level -> SwingUtilities.invokeLater(() -> {
            if (ticket != session) return;
            // Levels are scaled against 32768. For example, a level of 16384 gives a meter value
            // of 50 and the text "50.0 %", and a level of 0 adds the silence hint.
            microphoneMeter.setValue(level * 100 / 32768);
            String percent = String.format(Locale.ROOT, "%.1f", level * 100.0 / 32768.0);
            microphoneLevel.setText("Nivel de entrada: " + percent + " %" + (level == 0 ? " — silencio; revisa mute y micrófono" : ""));
        }));
        DesktopAudio output = audio;
        // ReceptionState owns the output's mute switch from here on, and applyReceptionState sets
        // its first value.
        reception = new ReceptionState(output::setMuted); applyReceptionState();
        // The policy volume (default 100, clamped to 0..100) is applied first, then replaced below
        // by the device settings' voiceVolume.
        output.setVolume(access.policy().number("audio.volume", 100, 0, 100));
        ReceptionState guard = reception;
        // Tones go straight to the output. Notices are also gated by this session's
        // ReceptionState, captured as guard so that a later session's state is not consulted.
        sounds = new PttSoundManager((tone, allowed) -> output.tone(tone, allowed),
            (tone, allowed) -> output.notice(tone, () -> allowed.getAsBoolean() && guard.noticesAllowed()));
        sounds.policy(access.policy());
        sounds.settings(DeviceSettings.load(runtime.toPath(), access.policy()));
        output.setVolume(DeviceSettings.load(runtime.toPath(), access.policy()).voiceVolume);
        PttSoundManager feedback = sounds;
        // The final argument is true only for guest connections, where no local station exists.
        ReconnectingClient connection = new ReconnectingClient(host.getText().trim(), remotePort,
            code.getText(), name.getText(), new ReconnectingClient.Listener() {
            // Every UI update from the client runs on the Swing thread and is skipped when the
            // session ticket is no longer current.
            private void ui(Runnable update) { SwingUtilities.invokeLater(() -> {
                if (ticket == session) update.run();
            }); }
            // PTT events go to the sound manager directly on the calling thread, without the
            // ticket check.
            @Override public void ptt(PttEvent event) { feedback.event(event); }
            @Override public void notice(SoundNotice notice) { ui(() -> feedback.notice(notice)); }
            @Override public void policyChanged() { feedback.policy(access.policy()); ui(() -> applyPolicy()); }
            // An offered policy is applied and committed only if its token still equals the access
            // token when the Swing thread runs. Holding the access monitor keeps the check, apply
            // and commit together.
            @Override public void applyOfferedPolicy(DevicePolicy policy, Runnable commit) {
                ui(() -> {
                    synchronized (access) {
                        if (!policy.token.equals(access.policyToken())) return;
                        feedback.policy(policy); applyPolicy(); commit.run();
                    }
                });
            }
            @Override public void connected() { connected(false, false); }
            // On a migrated connection the roster session is reset before the new status is shown.
            @Override public void connected(boolean secondary, boolean migrated) {
                feedback.reset();
                ui(() -> {
                    if (migrated) targets.newSession();
                    status.setText((secondary ? "Conectado a secundaria · " : "Conectado · ")
                        + access.policy().text("channel.name", "Canal autorizado"));
                    refreshTargets();
                }); }
            @Override public void participants(Roster roster) { ui(() -> { targets.update(roster); refreshTargets(); }); }
            @Override public void incoming(int speaker) { ui(() -> { targets.lastSender = speaker; refreshTargets(); }); }
            // Speaker names appear only when visibility.speaker is permitted. Otherwise a neutral
            // connected or disconnected text is shown.
            @Override public void state(String text) {
                ui(() -> floor.setText(access.permits("visibility.speaker") ? text
                    : client != null && client.isReady() ? "Canal conectado" : "Sin conexión"));
            }
            // The client and its capture token are captured on the calling thread. A stop halts
            // capture at once. On the Swing thread, a start is released if the user has let go,
            // and ignored if the client or token changed. Chunks are sent with the captured token
            // and only while the ticket matches.
            @Override public void transmitting(boolean start) {
                ReconnectingClient currentClient = client;
                long currentToken = currentClient == null ? -1L : currentClient.captureToken();
                if (!start) output.stop();
                ui(() -> {
                    if (start && !talk.requested()) {
                        if (currentClient != null) currentClient.release(); return;
                    }
                    if (start && (currentClient == null || currentClient != client ||
                            currentClient.captureToken() != currentToken)) return;
                    if (start) output.start(chunk -> {
                        if (ticket == session) currentClient.sendAudio(chunk, currentToken);
                });
                transmitting = start; refreshTargets(); });
            }
            // Received audio goes to the output on the calling thread, without a ticket check.
            @Override public void audio(byte[] chunk) { output.receive(chunk); }
            // On each retry, sounds, capture and buffered playback are cleared. The UI marks PTT
            // as interrupted and the status shows whole seconds: 2500 ms reads as 2 s. Online
            // sessions reset the roster, while LAN ones mark it offline.
            @Override public void retrying(int attempt, long delayMillis) {
                feedback.reset(); output.stop(); output.clearReceived();
                ui(() -> {
                        talk.interrupted();
                        transmitting = false;
                        if (online) targets.newSession();
                        else targets.offline();
                        refreshTargets();
                        microphoneMeter.setValue(0);
                        microphoneLevel.setText("Micrófono detenido · esperando conexión");
                    floor.setText("Sin conexión · el micrófono no se reanudará solo");
                    status.setText("Reconectando Windows · intento " + attempt + " en "
                        + (delayMillis / 1000) + " s");
                });
            }
            // The output is closed on the calling thread. If the session is still current, the UI
            // returns to the idle state and shows the close reason.
            @Override public void closed(String reason) {
                output.close();
                ui(() -> {
                    client = null; audio = null; talk.interrupted(); transmitting = false; targets.offline(); refreshTargets(); microphone.setEnabled(true); name.setEnabled(true); connect.setEnabled(true);
                    disconnect.setEnabled(false); status.setText(reason); floor.setText("Sin sesión");
                });
            }
        }, access, station == null);
        // The client is stored before connect() starts, so callbacks that compare against client
        // see this instance.
        client = connection;
        updateTray();
        connection.connect();
    }

    /**
     * For internet use every candidate passes the predicate; for LAN use null is passed.
     */
    private PrivateAccess privateAccess(boolean internet) throws Exception {
        return PrivateAccess.load(runtime.toPath(), WindowsDeviceIdentity.load(runtime.toPath(), false),
                internet ? candidate -> true : null);
    }

    /**
     * The user-facing disconnect needs station.disconnect approval. Internal teardown uses
     * disconnectTechnical directly.
     */
    private void disconnect() {
        if (!authorize("station.disconnect", "disconnect")) return;
        disconnectTechnical();
    }

    /**
     * Increments session first, so callbacks queued by the closing client are dropped. It then
     * closes client and audio, clears reception, and resets PTT, targets and controls to idle. A
     * running station is left as it is.
     */
    private void disconnectTechnical() {
        if (sounds != null) sounds.reset();
        session ++;
        if (client != null) { client.close(); client = null; }
        if (audio != null) { audio.close(); audio = null; }
        reception = null;
        talk.release(); transmitting = false;
        targets.offline(); refreshTargets();
        ptt.setEnabled(false); ptt.setText("MANTENER PARA HABLAR");
        connect.setEnabled(true); disconnect.setEnabled(false);
        status.setText("Desconectado"); floor.setText("Sin sesión");
        microphone.setEnabled(true); name.setEnabled(true); microphoneMeter.setValue(0);
        microphoneLevel.setText("Micrófono: pendiente de probar");
    }

    /**
     * Without the private-access file, only a list consisting solely of app.deactivate is
     * approved. Otherwise each action is approved in turn, and requireCurrent checks that the
     * policy snapshot still holds after each one; a change throws and the result is a refusal.
     */
    private boolean authorizeActions(String[][] actions) {
        if (!Files.isRegularFile(runtime.toPath().resolve("private-access.txt")))
            return actions.length == 1 && actions[0][0].equals("app.deactivate");
        try {
            if (authorization == null) authorization = privateAccess(false);
            DevicePolicy expected = authorization.policy();
            for (String[] item : actions) {
                if (!authorize(item[0], item[1])) return false;
                AdministrativeLockManager.requireCurrent(authorization, expected);
            }
            return true;
        } catch (Exception error) { status.setText(error.getMessage()); return false; }
    }
    /**
     * Without the private-access file every action is allowed. With it, approval comes from the
     * administrative dialog, and any exception is shown and counted as a refusal.
     */
    private boolean authorize(String action, String detail) {
        if (!Files.isRegularFile(runtime.toPath().resolve("private-access.txt"))) return true;
        try {
            if (authorization == null) authorization = privateAccess(false);
            return AdministrativeDialog.authorize(window, authorization, runtime.toPath(), action, detail);
        } catch (Exception error) { status.setText(error.getMessage()); return false; }
    }
    /**
     * Does nothing without a session. It feeds readiness, receive permissions, mute permission,
     * the user's choice and background state into ReceptionState. Background means the window is
     * hidden or iconified.
     */
    private void applyReceptionState() {
        ReceptionState guard = reception;
        if (guard == null || audio == null) return;
        // The manual mute checkbox works only when policy permits audio.mute, and it shows as
        // checked only in that case.
        boolean administrableMute = authorization != null && authorization.permits("audio.mute");
        ReceptionState.Reason reason = guard.update(client != null && client.isReady(),
            authorization != null && authorization.permits("audio.receive"),
            authorization != null && authorization.permits("audio.backgroundReceive"),
            administrableMute,
            receiveMuted,
            !window.isVisible() || (window.getExtendedState() & Frame.ICONIFIED) != 0);
        muteReception.setEnabled(administrableMute);
        muteReception.setSelected(administrableMute && receiveMuted);
        // The reason chosen by ReceptionState becomes the checkbox tooltip, with a note added when
        // manual mute is locked.
        String hint = reason == ReceptionState.Reason.BACKGROUND_DENIED
            ? "Recepción bloqueada en segundo plano por la administración"
            : reason == ReceptionState.Reason.CHANNEL_DENIED
                ? "Recepción del canal no autorizada"
                : reason == ReceptionState.Reason.DISCONNECTED
                    ? "Sin conexión al canal"
                    : reason == ReceptionState.Reason.USER_MUTED
                        ? "Recepción silenciada por ti" : "Recepción habilitada";
        muteReception.setToolTipText(hint + (administrableMute ? "" : " · silencio manual bloqueado"));
    }
    /**
     * Reloads device settings under the current policy and pushes volume and sound rules into the
     * live session. It then refreshes speaker visibility, reception, targets and the participants
     * dialog.
     */
    private void applyPolicy() {
        if (authorization == null || authorization.policy() == null) return;
        DevicePolicy policy = authorization.policy();
        DeviceSettings settings = DeviceSettings.load(runtime.toPath(), policy);
        if (audio != null) audio.setVolume(settings.voiceVolume);
        if (sounds != null) { sounds.policy(policy); sounds.settings(settings); }
        if (!authorization.permits("visibility.speaker")) floor.setText(client != null && client.isReady() ? "Canal conectado" : "Sin conexión");
        applyReceptionState(); refreshTargets();
        if (participantsDialog != null && participantsDialog.isDisplayable()) participantsDialog.refreshPermissions();
    }
    /**
     * Loads access, applies its policy, and restores the saved binding. An empty binding means
     * nothing to do, "HOST" re-hosts and connects this PC's own voice, and anything else is parsed
     * as a guest pairing. restoring is always cleared afterwards.
     */
    private void restoreStation() {
        try {
            authorization = privateAccess(false); applyPolicy();
            String saved = new StationBindingManager(runtime.toPath()).restore(authorization);
            if (saved.isEmpty()) return;
            restoring = true;
            if (saved.equals("HOST")) { toggleStation(); if (station != null) connect(); }
            else { Pairing pairing = Pairing.parse(saved); host.setText(pairing.host); code.setText(pairing.code); online = pairing.online; remotePort = pairing.port; connect(); }
        } catch (Exception error) { status.setText(error.getMessage()); }
        finally { restoring = false; }
    }
    /**
     * While connected, the live sound manager plays the preview. Otherwise a temporary output
     * plays the tone, but only while the administrative policy is unchanged and reception is
     * permitted, and a one-shot timer closes it after 1200 ms.
     */
    private void previewSound(String label, int requestedVolume) {
        try {
            DevicePolicy expected = authorization.administrativePolicy();
            if (!authorization.permits("audio.receive")) throw new SecurityException("Recepción de audio no autorizada");
            if (sounds != null && audio != null) { sounds.preview(label, requestedVolume); return; }
            DesktopAudio output = new DesktopAudio(error -> status.setText(error), null, level -> { });
            output.tone(PttSoundManager.tone(label, requestedVolume),
                () -> AdministrativeLockManager.current(authorization, expected) && authorization.permits("audio.receive"));
            Timer stop = new Timer(1200, event -> output.close());
            stop.setRepeats(false); stop.start();
        } catch (Exception error) { status.setText(error.getMessage()); }
    }
    /**
     * The channels dialog may connect only while no client and no station exist; it checks this
     * through the supplier each time.
     */
    private void showChannels() {
        try {
            release(); PrivateAccess access = privateAccess(false);
            ChannelsDialog.show(window, access, runtime.toPath(),
                () -> client == null && station == null, value -> {
                    try { Pairing pairing = Pairing.parse(value); host.setText(pairing.host); code.setText(pairing.code); online = pairing.online; remotePort = pairing.port; connect(); }
                    catch (Exception error) { status.setText(error.getMessage()); }
                });
        } catch (Exception error) { status.setText(error.getMessage()); }
    }
    /**
     * Shows a policy summary, sound preview, policy sync and audio preferences, all tied to a
     * snapshot of the policy taken when the dialog opens.
     */
    private void showPolicies() {
        try {
            if (authorization == null) authorization = privateAccess(false);
            DevicePolicy expected = authorization.policy();
            JDialog dialog = new JDialog(window, "Configuración y políticas", Dialog.ModalityType.MODELESS);
            JPanel panel = ModernUi.clear(new BorderLayout(12,12)); panel.setBorder(BorderFactory.createEmptyBorder(18,18,18,18));
            panel.setOpaque(true); panel.setBackground(ModernUi.BG);
            JTextArea text = new JTextArea(14,55); text.setEditable(false);
            text.setBackground(ModernUi.RAISED); text.setForeground(ModernUi.TEXT); text.setFont(ModernUi.font(Font.PLAIN, 13));
            // expires is multiplied by 1000 before building the Date, so it is treated as seconds.
            text.setText("Canal asignado: " + expected.text("channel.name", expected.channel)
                + "\nPolítica: " + expected.revision + " · vence " + new Date(expected.expires * 1000L)
                + "\n\n");
            for (String action : new String[]{"ptt.transmit","audio.mute","station.disconnect","station.change","visibility.participants","visibility.channels","ptt.changeSounds"})
                text.append(AdministrativeLockManager.label(action) + ": "
                    + (expected.allows(action) ? expected.lock(action) : "denegado")
                    + " · " + expected.source(action) + "\n");
            panel.add(new JScrollPane(text), BorderLayout.CENTER);
            JPanel controls = ModernUi.clear(new FlowLayout());
            JComboBox<String> sound = new JComboBox<>(PttSoundManager.labels());
            JButton preview = new JButton("Escuchar tono");
            JButton sync = new JButton("Sincronizar política");
            preview.addActionListener(event -> previewSound((String) sound.getSelectedItem(),
                expected.number("sound.volume", 35, 0, 100)));
            // The sync runs off the Swing thread. done() runs on it, applies the new policy, and
            // re-enables the button whether the sync worked or failed.
            sync.addActionListener(event -> { sync.setEnabled(false); new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() throws Exception { new PolicySyncService(authorization).sync(); return null; }
                @Override protected void done() {
                    try {
                        get();
                        applyPolicy();
                        text.append("\nPolítica sincronizada: " + authorization.policy().revision);
                    }
                    catch (Exception error) { text.append("\nNo se pudo sincronizar; se conserva la política vigente."); }
                    sync.setEnabled(true);
                }
            }.execute(); });

            JButton audioPreferences = new JButton("Preferencias de audio");
            audioPreferences.addActionListener(event -> AudioPolicyDialog.show(
                dialog, authorization, runtime.toPath(), this::applyPolicy,
                (label, preferredVolume) -> previewSound(label, preferredVolume)));
            controls.add(audioPreferences);
            controls.add(sound); controls.add(preview); controls.add(sync); panel.add(controls, BorderLayout.SOUTH);
            dialog.setContentPane(panel); dialog.pack(); dialog.setLocationRelativeTo(window);
            // Every 300 ms the dialog checks whether the snapshot policy is still current and
            // disposes itself once it is not. Closing the dialog stops the timer.
            Timer revocation = new Timer(300, event -> {
                if (!AdministrativeLockManager.current(authorization, expected)) dialog.dispose();
            });
            dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { revocation.stop(); } });
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); revocation.start(); dialog.setVisible(true);
        } catch (Exception error) { status.setText(error.getMessage()); }
    }

    /**
     * Collects the IPv4 addresses of interfaces that are up and not loopback. A socket error keeps
     * whatever was found so far, and an empty result shows a fixed placeholder.
     */
    private static String addresses() {
        ArrayList<String> result = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (nic.isUp() && !nic.isLoopback())
                    for (InetAddress address : Collections.list(nic.getInetAddresses()))
                        if (address instanceof Inet4Address) result.add(address.getHostAddress());
        } catch (SocketException ignored) { }
        return result.isEmpty() ? "sin dirección LAN" : String.join(", ", result);
    }

    /**
     * Acquires the single-instance lock for the canonical runtime folder. A later launch triggers
     * the callback that brings the existing window forward. A null lock means another instance
     * holds it, so this one returns.
     */
    public static void main(String[] args) {
        File runtime = StationIdentity.runtime(args);
        AtomicReference<DesktopApp> app = new AtomicReference<>();
        try {
            SingleInstance instance = SingleInstance.acquire(runtime.getCanonicalFile().toPath(),
                () -> SwingUtilities.invokeLater(() -> {
                    DesktopApp current = app.get(); if (current != null) current.showWindow();
                }));
            if (instance == null) return;
            // If the station identity cannot be prepared, the lock is released before the error
            // reaches the message dialog below.
            try { StationIdentity.ensure(runtime.toPath()); } catch (IOException error) { instance.close(); throw error; }
            // The shutdown hook releases the lock even when the process ends without going through
            // exit.
            Runtime.getRuntime().addShutdownHook(new Thread(instance::close, "boki-instance-cleanup"));
            SwingUtilities.invokeLater(() -> {
                // The window is built on the Swing thread. A construction failure releases the
                // lock and reports the message.
                try { app.set(new DesktopApp(runtime, instance)); }
                catch (RuntimeException error) {
                    instance.close();
                    JOptionPane.showMessageDialog(null, "No se pudo abrir Boki Toki: " + error.getMessage());
                } });
        } catch (IOException error) {
            JOptionPane.showMessageDialog(null, error.getMessage(), "Boki Toki", JOptionPane.ERROR_MESSAGE);
        }
    }
}
